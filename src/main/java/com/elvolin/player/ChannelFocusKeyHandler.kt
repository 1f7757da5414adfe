/*
 * Routes D-pad key events for a focused channel element. The Compose key event is unwrapped to the
 * native Android event, and the handler reads its key code and action. Left calls focusChannel
 * with the shared scope, list state, channel list, selection state and focus requester. Up
 * requests focus on the preview. Any other key returns false and passes on.
 */
package com.elvolin.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope

// Left returns focus to the channel list, up moves it to the preview.
internal class ChannelFocusKeyHandler(
    private val previewFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val channels: List<LibraryItem>,
    private val selected: MutableState<LibraryItem?>,
    private val focus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = handle(keyEvent.nativeKeyEvent)

    /**
     * Left and up are consumed on both press and release, but they act only on ACTION_UP.
     * Returning true for the press keeps it from reaching other handlers, so only the move made on
     * release takes effect.
     */
    fun handle(event: AndroidKeyEvent): Boolean {
        return when {
            event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                if (event.action == AndroidKeyEvent.ACTION_UP) {
                    focusChannel(scope, listState, channels, selected, focus)
                }
                true
            }

            event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                if (event.action == AndroidKeyEvent.ACTION_UP) previewFocus.requestFocus()
                true
            }

            else -> false
        }
    }
}
