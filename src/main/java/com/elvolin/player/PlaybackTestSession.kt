/*
 * Runs a timed playback test of one channel's URL in an ExoPlayer and publishes each step as a
 * StreamTestResult through a StateFlow. Player listener callbacks and a 250 ms ticker both feed
 * StreamTestMetrics and pick the outcome: no first frame within 30 seconds fails, a player error
 * or a 30-second stall goes through recover, and reaching the sample or stability duration after
 * the first frame completes the test. Every ending goes through finish, which clears the active
 * flag that all callbacks and the ticker check. Callers must call release to free the player;
 * playbackTestFailure turns a player error into a user message.
 */
package com.elvolin.player

import android.content.Context
import android.os.SystemClock

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PlaybackTestSession(
    context: Context,
    val channel: LibraryItem,
    private val stability: Boolean,
    private val durationMs: Long
) {
    /**
     * Guards release separately from active, because stop or finish can end the test while the
     * player still needs releasing.
     */
    private var released = false
    // ExoPlayer's own load retries are disabled; recovery is handled by this session.
    val player = ExoPlayer.Builder(context)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(context)
                .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(0))
        )
        .build()
    /**
     * The ticker and retry coroutines run on the main thread; SupervisorJob keeps one child's
     * failure from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val clock = SystemClock::elapsedRealtime
    private val metrics = StreamTestMetrics(clock())
    /**
     * Holds the status shown before the first snapshot is published.
     */
    private val mutableResult = MutableStateFlow(StreamTestResult("Connecting"))
    val result: StateFlow<StreamTestResult> = mutableResult
    /**
     * Set to false only in finish, so once false the session never restarts.
     */
    var active = true
        private set
    private var ticker: Job? = null
    private var retryJob: Job? = null
    /**
     * Status that publish copies into snapshots while the test runs; finish writes its own status
     * instead.
     */
    private var phase = "Connecting"
    private var lastPosition = 0L
    /**
     * Clock time of the last observed position change or restart, used for the 30-second stall
     * check.
     */
    private var lastProgress = clock()

    private val listener = object : Player.Listener {
        // The stall timer starts counting from the first picture, not from connection.
        override fun onRenderedFirstFrame() {
            if (!active) return
            metrics.firstFrame(clock())
            phase = "Running"
            lastProgress = clock()
            publish()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (!active) return
            metrics.playing(isPlaying, clock())
            if (isPlaying) {
                phase = "Running"
                lastProgress = clock()
            }
            publish()
        }

        // Only STATE_ENDED ends the test here, because a stream that ends before the duration
        // cannot be measured fully.
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (!active) return
            metrics.buffering(playbackState == Player.STATE_BUFFERING, clock())
            if (playbackState == Player.STATE_ENDED) {
                finish("Incomplete", "The stream ended before the test finished.")
            }
        }

        // Errors arriving after finish are ignored.
        override fun onPlayerError(error: PlaybackException) {
            if (active) recover(playbackTestFailure(error))
        }
    }

    init {
        player.addListener(listener)
        player.setMediaItem(MediaItem.fromUri(channel.url))
        player.prepare()
        player.play()
        // Polls every 250 ms, so each timeout below can fire up to about 250 ms late.
        ticker = scope.launch {
            while (active) {
                delay(250)
                val now = clock()
                // Any position change counts as progress: a position held at 12000 for 30 s of
                // clock time triggers a stall.
                if (player.currentPosition != lastPosition) {
                    lastPosition = player.currentPosition
                    lastProgress = now
                }
                val firstFrame = metrics.firstFrameAt
                // Branches are tried in order. Example: in sample mode with the first frame at
                // 4000 ms, the test completes at the first tick at or after 9000 ms.
                when {
                    firstFrame == null && now - metrics.startedAt >= 30_000L ->
                        finish("Failed", "No picture appeared within 30 seconds.")
                    // The isActive check stops a second recover during the 2-second retry wait;
                    // recover also resets lastProgress, so the next stall needs another 30
                    // seconds.
                    firstFrame != null && now - lastProgress >= 30_000L && retryJob?.isActive != true ->
                        recover("Playback stalled for 30 seconds.")
                    firstFrame != null &&
                        now - firstFrame >= if (stability) durationMs else 5_000L -> {
                            val summary = metrics.snapshot(now)
                            finish(
                                if (summary.interruptions > 0 || summary.bufferingEvents > 0) {
                                    "Completed with interruptions"
                                } else {
                                    "Completed"
                                },
                                if (stability) {
                                    "Observation finished. Results apply to this channel during this test."
                                } else {
                                    "First picture and playback sample checked."
                                }
                            )
                        }
                    else -> publish()
                }
            }
        }
    }

    private fun publish() {
        // Uses snapshot's own message, unlike finish and recover, which set one.
        mutableResult.value = metrics.snapshot(clock()).copy(status = phase)
    }

    /**
     * Each error or stall is counted as an interruption. A reconnect happens only in stability
     * mode, after a first frame, and when metrics.retry() returns true; otherwise the test fails
     * with the message.
     */
    private fun recover(message: String) {
        val now = clock()
        metrics.interruption(now)
        if (stability && metrics.firstFrameAt != null && metrics.retry()) {
            // Cancels a pending restart so only one delayed restart is queued.
            retryJob?.cancel()
            phase = "Reconnecting"
            lastProgress = now
            mutableResult.value = metrics.snapshot(now).copy(status = phase, message = message)
            retryJob = scope.launch {
                delay(2_000)
                // finish() may have run during the 2 s wait. A stalled player is still buffering,
                // and prepare() restarts only a stopped one.
                if (active) {
                    player.stop()
                    player.prepare()
                    player.play()
                }
            }
        } else {
            finish("Failed", message)
        }
    }

    /**
     * Does nothing once the test has already ended.
     */
    fun stop(message: String = "Test stopped.") {
        if (active) finish("Stopped", message)
    }

    private fun finish(status: String, message: String) {
        if (!active) return
        active = false
        val now = clock()
        // Closes any open playing or buffering interval at the current time before the final
        // snapshot.
        metrics.playing(false, now)
        metrics.buffering(false, now)
        mutableResult.value = metrics.snapshot(now).copy(
            status = status,
            message = message
        )
        retryJob?.cancel()
        // When finish runs inside the ticker, this cancels the ticker's own coroutine, so its next
        // delay throws and the loop ends.
        ticker?.cancel()
        player.stop()
    }

    /**
     * Calls stop first so a final Stopped result is published, then cancels coroutines and
     * detaches the listener before releasing the player.
     */
    fun release() {
        if (released) return
        stop()
        released = true
        scope.cancel()
        player.removeListener(listener)
        player.release()
    }
}

/**
 * Walks at most eight links of the cause chain, and the first HTTP or network exception decides
 * the message. Example: a 403 response two causes deep returns the access-denied text. Otherwise
 * the error code decides.
 */
fun playbackTestFailure(error: PlaybackException): String {
    var cause: Throwable? = error
    repeat(8) {
        when (val current = cause) {
            is HttpDataSource.InvalidResponseCodeException -> return when (current.responseCode) {
                401, 403 -> "The provider denied stream access (HTTP ${current.responseCode}). Check your account or connection limit."
                404 -> "The selected stream was not found (HTTP 404)."
                else -> "The provider returned HTTP ${current.responseCode}. Try again later."
            }
            is SocketTimeoutException -> return "The provider timed out."
            is UnknownHostException, is ConnectException -> return "The provider could not be reached. Check your connection."
        }
        cause = cause?.cause
    }
    // Decoder and parsing codes get specific messages; any other code gets the generic one.
    return when (error.errorCode) {
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
            "The device could not decode this stream's video or audio."
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ->
            "The provider returned an invalid or unsupported stream."
        else -> "Playback failed. Check the connection or try another channel."
    }
}
