/*
 * Handles key events for the programme schedule. Every D-pad right event is consumed, and on
 * release a coroutine scrolls the schedule to its top, waits a frame, then moves focus. Other keys
 * return false, so they pass on to other handlers.
 */
package com.elvolin.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProgrammeRightKeyHandler(private val scope: CoroutineScope, private val scheduleScroll: LazyListState, private val schedule: List<Programme>, private val programmeFocus: FocusRequester, private val watchFocus: FocusRequester) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
            val nativeEvent = event.nativeKeyEvent
            // Right key is always consumed; the jump only happens on release
            return if (nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT) {
                if (nativeEvent.action == AndroidKeyEvent.ACTION_UP) {
                    scope.launch {
                        // Scrolls the schedule back to its first programme.
                        scheduleScroll.scrollToItem(0)
                        // Waits one frame so the first item is laid out before focus is requested.
                        withFrameNanos {
                        }
                        runCatching {
                            // An empty schedule has no programme to focus, so focus goes to the
                            // watch target instead.
                            if (schedule.isNotEmpty()) programmeFocus.requestFocus() else watchFocus.requestFocus()
                        }
                    }
                }
                true
            } else false
        }
}
