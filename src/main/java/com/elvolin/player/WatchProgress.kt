/*
 * Read-only record of one item's playback position and duration, plus an update time.
 */
package com.elvolin.player

data class WatchProgress(val itemId: String, val positionMs: Long, val durationMs: Long, val updatedAt: Long)
