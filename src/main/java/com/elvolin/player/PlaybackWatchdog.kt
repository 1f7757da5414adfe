/*
 * Tracks whether a first picture appeared and when the playback position last moved, and check
 * returns a message once either wait exceeds timeoutMs. While playback isn't wanted, check re-arms
 * both timers, so pauses never count as stalls. Call reset when a new stream starts.
 */
package com.elvolin.player

class PlaybackWatchdog(
    private val timeoutMs: Long = 30_000L
) {
    private var since = 0L
    private var progressAt = 0L
    /**
     * The sentinel means the first check after reset always counts as progress, whatever the
     * position.
     */
    private var position = Long.MIN_VALUE
    private var picture = false

    fun reset(now: Long) {
        since = now
        progressAt = now
        position = Long.MIN_VALUE
        picture = false
    }

    fun firstPicture(now: Long) {
        picture = true
        progressAt = now
    }

    fun check(now: Long, currentPosition: Long, wantsPlayback: Boolean): String? {
        if (!wantsPlayback) {
            since = now
            progressAt = now
            position = currentPosition
            return null
        }
        if (currentPosition != position) {
            position = currentPosition
            progressAt = now
        }
        return when {
            !picture && now - since >= timeoutMs ->
                "No picture appeared within 30 seconds. Check the connection or retry."
            picture && now - progressAt >= timeoutMs ->
                "Playback stalled for 30 seconds. Check the connection or retry."
            else -> null
        }
    }
}
