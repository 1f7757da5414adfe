/*
 * Pairs a playlist id with its source profile, compared by value.
 */
package com.elvolin.player

internal data class AssignedPlaylist(val id: String, val source: SourceProfile)
