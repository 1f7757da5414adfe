/*
 * Handles key events for the player screen: each event first stamps the touched time, then goes to
 * handleMediaKey with the current player, sleep and visibility state. If that declines while
 * enabled and the controls are hidden, D-pad center and Enter are consumed, and only their key-up
 * reveals the controls, so both halves of one press stay here.
 */
package com.elvolin.player

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.common.Player
import android.view.KeyEvent as NativeKeyEvent

class MediaKeyHandler(
    private val enabled: Boolean,
    private val touched: MutableLongState,
    private val next: () -> Unit,
    private val previous: () -> Unit,
    private val player: Player,
    private val sleep: SleepState,
    private val shown: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        // Stamped before handling so any key, consumed or not, counts as recent activity.
        setTouched(touched, SystemClock.elapsedRealtime())
        val handled =
            handleMediaKey(
                enabled,
                next,
                previous,
                player,
                sleep,
                shown,
                touched,
                event.keyCode,
                event.action
            )
        // Confirm keys reveal the hidden controls instead of being passed on.
        if (!handled && enabled && !isShown(shown) &&
            event.keyCode in listOf(NativeKeyEvent.KEYCODE_DPAD_CENTER, NativeKeyEvent.KEYCODE_ENTER)
        ) {
            if (event.action == NativeKeyEvent.ACTION_UP) show(shown, touched)
            return true
        }
        return handled
    }
}
