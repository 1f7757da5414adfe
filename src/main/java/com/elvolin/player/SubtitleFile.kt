/*
 * Pairs a subtitle file's name with its raw byte content.
 */
package com.elvolin.player

data class SubtitleFile(val name: String, val bytes: ByteArray)
