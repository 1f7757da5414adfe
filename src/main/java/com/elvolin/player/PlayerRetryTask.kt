/*
 * Waits two seconds, then, if foreground is still true, clears the error text and prepares and
 * plays the player again. If it is false, the task does nothing. Cancelling the coroutine during
 * the delay skips the retry.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

internal class PlayerRetryTask(
    private val player: ExoPlayer,
    private val foreground: MutableState<Boolean>,
    private val error: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        delay(2_000)
        if (foreground.value) {
            error.value = ""
            player.prepare()
            player.play()
        }
    }
}
