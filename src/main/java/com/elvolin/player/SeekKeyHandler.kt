/*
 * Turns left and right D-pad presses into a preview seek that is committed on release. Key-down
 * records which key started the gesture and saves the player position as the origin, then moves a
 * target held in shared state and shows the controls. Key-up of that same key commits the target
 * through commitSeek unless the press was canceled, then clears the target and the key. Any other
 * key code is returned unhandled.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.common.Player
import android.view.KeyEvent as NativeKeyEvent

class SeekKeyHandler(
    private val player: Player,
    private val seekKey: MutableIntState,
    private val seekOrigin: MutableLongState,
    private val duration: MutableLongState,
    private val seekTarget: MutableState<Long?>,
    private val shown: MutableState<Boolean>,
    private val touched: MutableLongState,
    private val seekLoading: MutableState<Boolean>,
    private val seekPending: MutableState<Boolean>,
    private val seekRequest: MutableLongState,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        val direction =
            when (event.keyCode) {
                NativeKeyEvent.KEYCODE_DPAD_LEFT -> -1
                NativeKeyEvent.KEYCODE_DPAD_RIGHT -> 1
                else -> return false
            }
        when (event.action) {
            // First press moves the target 10 s; held repeats move it 60 s each.
            NativeKeyEvent.ACTION_DOWN -> {
                if (event.repeatCount == 0) {
                    setSeekKey(seekKey, event.keyCode)
                    setSeekOrigin(seekOrigin, player.currentPosition)
                    setSeekTarget(
                        seekTarget,
                        (currentSeekOrigin(seekOrigin) + direction * 10_000L).coerceIn(
                            0L,
                            currentDuration(duration)
                        ),
                    )
                } else if (currentSeekKey(seekKey) == event.keyCode) {
                    // Repeat 1 steps from the origin, so holding the key jumps 60 s instead of
                    // adding to the first 10 s. Later repeats build on the target: with origin 100
                    // s and right held, the target goes to 110, then 160, then 220 s, clamped to
                    // the duration.
                    val origin = if (event.repeatCount == 1) currentSeekOrigin(seekOrigin) else (currentSeekTarget(seekTarget) ?: currentSeekOrigin(seekOrigin))
                    setSeekTarget(
                        seekTarget,
                        (origin + direction * 60_000L).coerceIn(0L, currentDuration(duration)),
                    )
                }
                show(shown, touched)
            }
            NativeKeyEvent.ACTION_UP -> {
                // A key-up from the other arrow neither commits nor clears the gesture in
                // progress.
                if (currentSeekKey(seekKey) == event.keyCode) {
                    if (!event.isCanceled) currentSeekTarget(seekTarget)?.let { commitSeek(player, seekLoading, seekPending, seekRequest, it) }
                    setSeekTarget(seekTarget, null)
                    setSeekKey(seekKey, 0)
                    show(shown, touched)
                }
            }
        }
        // Left and right are always consumed, including unmatched key-ups and other actions.
        return true
    }
}
