/*
 * Releases a player and its hooks when a Compose DisposableEffect ends, first cancelling any
 * pending retry job, then detaching the lifecycle observer, the player listener and the view.
 */
package com.elvolin.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job

internal class PlayerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val view: PlayerView,
    private val retryJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        retryJob.value?.cancel()
        lifecycle.removeObserver(observer)
        player.removeListener(listener)
        // The view is detached before release so it no longer points at the released player.
        view.player = null
        player.release()
    }
}
