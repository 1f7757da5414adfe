/*
 * Fetches the saved subtitle selection for a library item, keyed by its id.
 */
package com.elvolin.player

suspend fun loadSubtitleSelection(playback: SubtitlePlayback, item: LibraryItem) = playback.store.selection(item.id)
