/*
 * Translates ExoPlayer events into shared Compose state for loading text, error text and
 * first-frame status, and drives reconnect attempts. An error on the selected channel while in the
 * foreground asks the retry policy for an attempt and shows a counter. It then schedules a
 * re-prepare after two seconds, storing the job in retryJob so that a later error or resumed
 * playback cancels it.
 */
package com.elvolin.player

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PlayerEventListener(
    private val watchdog: PlaybackWatchdog,
    private val firstPicture: MutableState<Boolean>,
    private val latestPlayed: State<(LibraryItem) -> Unit>,
    private val latestSelected: State<LibraryItem>,
    private val loading: MutableState<String>,
    private val view: PlayerView,
    private val lifecycle: Lifecycle,
    private val player: ExoPlayer,
    private val error: MutableState<String>,
    private val retryPolicy: LiveRetryPolicy,
    private val scope: CoroutineScope,
    private val foreground: MutableState<Boolean>,
    private val retryJob: MutableState<Job?>
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        // Reports the channel as played only on the first rendered frame since firstPicture was
        // last cleared.
        if (!firstPicture.value) latestPlayed.value(latestSelected.value)
        firstPicture.value = true
        loading.value = ""
        watchdog.firstPicture(SystemClock.elapsedRealtime())
    }
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // The screen stays awake only while playback is wanted and the lifecycle is at least
        // STARTED.
        view.keepScreenOn = playWhenReady && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        if (!playWhenReady) loading.value = ""
    }
    override fun onPlaybackStateChanged(state: Int) {
        // While an error is shown, the loading notice is suppressed so the two messages never
        // appear together.
        loading.value = if (error.value.isBlank()) playbackConnectionNotice(state == Player.STATE_BUFFERING, player.playWhenReady, firstPicture.value) else ""
    }
    override fun onPlayerError(e: PlaybackException) {
        if (!foreground.value) return
        // Ignores errors from a media item other than the current selection, such as a stale item
        // left over after switching channels.
        if (player.currentMediaItem?.mediaId != latestSelected.value.id) return
        retryJob.value?.cancel()
        // A null attempt means the policy allows no further retries, so a final message replaces
        // the counter.
        val attempt = retryPolicy.nextAttempt() ?: run { error.value = "This channel cannot be played at the moment."; return }
        error.value = "Reconnecting… $attempt/5"
        val channelId = latestSelected.value.id
        retryJob.value = scope.launch { delay(2_000)
            // Retry only if the same channel is still selected and loaded while in the foreground
            if (!foreground.value || latestSelected.value.id != channelId || player.currentMediaItem?.mediaId != channelId) return@launch
            error.value = ""; watchdog.reset(SystemClock.elapsedRealtime()); player.prepare(); player.play()
        }
    }
    override fun onIsPlayingChanged(playing: Boolean) {
        if (!playing) return
        // Actual playback proves the stream recovered, so pending retries are dropped and the
        // attempt count starts over.
        retryJob.value?.cancel(); retryPolicy.reset(); error.value = ""
    }
}
