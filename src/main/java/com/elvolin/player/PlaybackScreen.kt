/*
 * Shows one library item in a full-screen ExoPlayer and keeps its watch progress saved. A player
 * is built per item id, reading either a downloaded source or the item URL. Compose state holds
 * whether the first frame was drawn, whether playback finished, the error text and a connection
 * notice. A player listener, a lifecycle observer and two one-second and five-second loops update
 * that state and all save through saveProgress. The controls below read the state and call back
 * for retry, replay, close and moving to another item.
 */
package com.elvolin.player

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

@Composable
fun PlaybackScreen(
    item: LibraryItem,
    startPosition: Long,
    showControls: Boolean,
    close: () -> Unit,
    onPrevious: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    sleepState: SleepState = remember { SleepState() },
    offline: Boolean = false,
    seriesTitle: String = "",
    onPlayed: (LibraryItem) -> Unit = {},
    save: (Long, Long, Boolean) -> Unit
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // rememberUpdatedState lets the long-running loops and listeners call the newest save and
    // onPlayed lambdas without restarting the effects that hold them.
    val latestSave = rememberUpdatedState(save)
    val latestOnPlayed = rememberUpdatedState(onPlayed)
    val subtitlePlayback = rememberSubtitlePlayback(item, seriesTitle)
    // Keyed on item.id so the first-frame and finished flags and the error start empty for each new
    // item.
    val rendered = remember(item.id) { mutableStateOf(false) }
    val finished = remember(item.id) { mutableStateOf(false) }
    val playbackError = remember(item.id) { mutableStateOf("") }

    // Keyed on item.id, so changing items builds a new player; the DisposableEffect keyed on
    // player then releases the old one.
    val player = remember(item.id) {
        ExoPlayer.Builder(context).build().apply {
            try {
                if (offline) {
                    setMediaSource(OfflineDownloads.get(context).offlineSource(item.id))
                } else {
                    setMediaItem(MediaItem.fromUri(item.url))
                }
            } catch (_: Exception) {
                // The player is still prepared after this failure, so the error text is what the
                // user sees.
                playbackError.value = "Saved video could not be opened. Check Downloads and try again."
            }
            // Live TV never seeks; other items resume only from a positive position, so
            // startPosition 0 plays from the start.
            if (item.section != "Live TV" && startPosition > 0) {
                seekTo(startPosition)
            }
            prepare(); playWhenReady = true
        }
    }


    val playerView = remember(player) {
        PlayerView(context).apply { this.player = player; keepScreenOn = true; useController = false }
    }
    // The watchdog is given the current clock at creation, and again on retry and replay, so time
    // spent before the new attempt does not count as a stall.
    val watchdog = remember(player) { PlaybackWatchdog().apply { reset(SystemClock.elapsedRealtime()) } }
    val connectionNotice = remember { mutableStateOf("") }
    // Once a second: refresh the connection notice and let the watchdog stop a stalled playback.
    LaunchedEffect(player) {
        while (true) {
            delay(1_000)
            // Notices and stall checks only run while there is no error and playback has not
            // ended; otherwise the notice is cleared.
            if (playbackError.value.isBlank() && !finished.value && player.playbackState != Player.STATE_ENDED) {
                connectionNotice.value = playbackConnectionNotice(player.playbackState == Player.STATE_BUFFERING, player.playWhenReady, rendered.value)
                // A non-null message from the watchdog becomes the error, and the player is
                // paused.
                watchdog.check(SystemClock.elapsedRealtime(), player.currentPosition, player.playWhenReady)?.let { message ->
                    playbackError.value = message; connectionNotice.value = ""; player.pause()
                }
            } else connectionNotice.value = ""
        }
    }

    // Progress is saved before close runs, while the player still holds its position.
    val saveAndClose: () -> Unit = { player.saveProgress(latestSave, finished.value); close() }
    BackHandler(enabled = false, onBack = saveAndClose)

    // Saves every five seconds so a crash or kill loses at most a few seconds of progress.
    LaunchedEffect(player) {
        while (true) { delay(5_000); player.saveProgress(latestSave, finished.value) }
    }

    DisposableEffect(player, lifecycle) {
        // Records at ON_STOP whether playback was meant to run, so ON_START resumes only what was
        // playing before.
        var resumeAfterBackground = false
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                resumeAfterBackground = player.playWhenReady
                player.saveProgress(latestSave, finished.value)
                player.pause()
                playerView.keepScreenOn = false
            }
            if (event == Lifecycle.Event.ON_START && resumeAfterBackground) {
                // An expired sleep timer keeps playback paused on return; the flag is cleared
                // either way.
                if (!sleepState.expired) { player.play(); playerView.keepScreenOn = true }
                resumeAfterBackground = false
            }
        }
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                // Because rendered starts false for each item, onPlayed fires once per item, on
                // its first drawn frame.
                if (!rendered.value) latestOnPlayed.value(item)
                rendered.value = true
                connectionNotice.value = ""
                watchdog.firstPicture(SystemClock.elapsedRealtime())
            }
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // The screen stays on only while playback is wanted and the screen is at least
                // STARTED.
                playerView.keepScreenOn = playWhenReady && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                if (!playWhenReady) connectionNotice.value = ""
            }
            override fun onPlayerError(error: PlaybackException) {
                // An error after finishing, or one isNaturalEndFailure accepts, is treated as the
                // end: the item is marked finished and saved as completed instead of showing an
                // error.
                if (finished.value || isNaturalEndFailure(
                        error, rendered.value, player.currentPosition, player.duration
                    )
                ) {
                    finished.value = true; playbackError.value = ""; connectionNotice.value = ""
                    player.pause(); player.saveProgress(latestSave, finished.value)
                    return
                }
                playbackError.value = if (offline) "Saved video cannot be played. Download it again or try another item."
                else playbackTestFailure(error)
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                connectionNotice.value = playbackConnectionNotice(
                    playbackState == Player.STATE_BUFFERING, player.playWhenReady, rendered.value
                )
                // Reaching STATE_ENDED marks the item finished and saves it as completed.
                if (playbackState == Player.STATE_ENDED) {
                    finished.value = true; playbackError.value = ""; connectionNotice.value = ""
                    player.saveProgress(latestSave, finished.value)
                }
            }
        }
        lifecycle.addObserver(lifecycleObserver); player.addListener(listener)
        // Saving comes first because saveProgress reads position and duration from the player,
        // which release discards.
        onDispose {
            player.saveProgress(latestSave, finished.value)
            lifecycle.removeObserver(lifecycleObserver)
            player.removeListener(listener); playerView.player = null; player.release()
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        VideoControls(
            player = player, playerView = playerView, title = item.title, visible = showControls, false, modifier = Modifier.weight(1f).fillMaxWidth(),
            close = saveAndClose,
            onPrevious = onPrevious?.let { direction -> { player.saveProgress(latestSave, finished.value); direction() } },
            onNext = onNext?.let { direction -> { player.saveProgress(latestSave, finished.value); direction() } },
            sleepState = sleepState, error = playbackError.value,
            notice = connectionNotice.value,
            retry = {
                finished.value = false; playbackError.value = ""; watchdog.reset(SystemClock.elapsedRealtime())
                try {
                    // Retry sets the offline source again, keeping the position, before preparing;
                    // an online item reuses its existing media item.
                    if (offline) player.setMediaSource(OfflineDownloads.get(context).offlineSource(item.id), false)
                    // Prepare is needed again because a player error leaves it idle.
                    player.prepare(); player.play()
                } catch (_: Exception) {
                    playbackError.value = "Saved video could not be opened. Check Downloads."
                }
            },
            subtitlePlayback = subtitlePlayback,
            ended = finished.value,
            replay = {
                finished.value = false; playbackError.value = ""; watchdog.reset(SystemClock.elapsedRealtime()); player.seekTo(0)
                player.prepare(); player.play()
            }
        )
    }
}
/**
 * Saves only when the duration is known and positive and the position is above 0. For example, a
 * stream with duration C.TIME_UNSET, or a player still at 0 ms, saves nothing. The completed flag
 * is also set when the player itself reports STATE_ENDED.
 */
private fun ExoPlayer.saveProgress(
    latestSave: State<(Long, Long, Boolean) -> Unit>,
    completed: Boolean
) { val total = duration; if (total != C.TIME_UNSET && total > 0 && currentPosition > 0) latestSave.value(currentPosition, total, completed || playbackState == Player.STATE_ENDED) }
