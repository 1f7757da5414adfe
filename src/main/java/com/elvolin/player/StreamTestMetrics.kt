/*
 * Accumulates timing for one stream test from timestamped player events, and snapshot turns the
 * totals into a StreamTestResult. Playing and buffering spans only start counting once a first
 * frame has been seen. Open spans are closed by playing(false), buffering(false) or interruption.
 */
package com.elvolin.player

class StreamTestMetrics(val startedAt: Long) {
    var firstFrameAt: Long? = null
        private set
    private var playing = false
    private var playingAt: Long? = null
    private var playbackMs = 0L
    private var bufferingAt: Long? = null
    private var bufferingEvents = 0
    private var bufferingMs = 0L
    private var interruptions = 0
    var retries = 0
        private set

    fun firstFrame(now: Long) {
        if (firstFrameAt == null) {
            firstFrameAt = now
            // If playing was reported before the first frame, its span starts here instead.
            if (playing) playingAt = now
        }
    }

    fun playing(value: Boolean, now: Long) {
        playing = value
        if (value && firstFrameAt != null && playingAt == null) playingAt = now
        if (!value) {
            // For example, playingAt 1000 and now 1400 adds 400 ms, while an earlier now adds
            // zero.
            playingAt?.let { playbackMs += (now - it).coerceAtLeast(0) }
            playingAt = null
        }
    }

    fun buffering(value: Boolean, now: Long) {
        if (value && firstFrameAt != null && bufferingAt == null) {
            bufferingAt = now
            bufferingEvents++
        }
        if (!value) {
            bufferingAt?.let { bufferingMs += (now - it).coerceAtLeast(0) }
            bufferingAt = null
        }
    }

    fun interruption(now: Long) {
        interruptions++
        playing(false, now)
        buffering(false, now)
    }

    fun retry(): Boolean {
        // Allows five retries, and the sixth call returns false without counting.
        if (retries >= 5) return false
        retries++
        return true
    }

    fun snapshot(now: Long): StreamTestResult {
        // Spans still open at now are added without being closed, so snapshot can be called
        // repeatedly.
        val currentPlayback = playingAt?.let { (now - it).coerceAtLeast(0) } ?: 0L
        val currentBuffer = bufferingAt?.let { (now - it).coerceAtLeast(0) } ?: 0L
        return StreamTestResult(
            startupMs = firstFrameAt?.minus(startedAt),
            elapsedMs = (now - startedAt).coerceAtLeast(0),
            playbackMs = playbackMs + currentPlayback,
            bufferingEvents = bufferingEvents,
            bufferingMs = bufferingMs + currentBuffer,
            interruptions = interruptions,
            retries = retries,
        )
    }
}
