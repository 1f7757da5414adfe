/*
 * Consumes D-pad right presses outside full screen, so nothing else reacts to them, and moves
 * focus to the preview only on key-up. Any other key, or any key in full screen, passes through
 * unhandled.
 */
package com.elvolin.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

internal class PreviewKeyHandler(
    private val itemScope: LazyItemScope,
    private val fullScreen: MutableState<Boolean>,
    private val previewFocus: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = with(itemScope) {
        val e = event.nativeKeyEvent
        if (e.keyCode != AndroidKeyEvent.KEYCODE_DPAD_RIGHT || fullScreen.value) {
            false
        } else {
            if (e.action == AndroidKeyEvent.ACTION_UP) runCatching { previewFocus.requestFocus() }
            true
        }
    }
}
