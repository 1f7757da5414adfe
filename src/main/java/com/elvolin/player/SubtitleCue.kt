/*
 * Holds one timed subtitle cue, with start and end in milliseconds.
 */
package com.elvolin.player

data class SubtitleCue(val start: Long, val end: Long, val text: String)
