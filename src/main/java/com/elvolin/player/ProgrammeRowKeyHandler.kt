/*
 * Handles D-pad keys for one programme row at a fixed index. Left behaves as in
 * ChannelFocusKeyHandler: it calls focusChannel on release and consumes both press and release. Up
 * is claimed only by row 0, which moves focus to the preview. Any other key returns false.
 */
package com.elvolin.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope

// Left returns focus to the channel list; up only leaves the list from its first row.
internal class ProgrammeRowKeyHandler(
    private val index: Int,
    private val previewFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val channels: List<LibraryItem>,
    private val selected: MutableState<LibraryItem?>,
    private val focus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean = handle(keyEvent.nativeKeyEvent)

    fun handle(event: AndroidKeyEvent): Boolean {
        return when {
            event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                // The press is consumed with no action, so nothing else reacts to it. The move
                // happens on release.
                if (event.action == AndroidKeyEvent.ACTION_UP) {
                    focusChannel(scope, listState, channels, selected, focus)
                }
                true
            }

            // For a row at index 3, up fails this check and falls to false, so the key passes on
            // to other handlers.
            index == 0 && event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                if (event.action == AndroidKeyEvent.ACTION_UP) previewFocus.requestFocus()
                true
            }

            else -> false
        }
    }
}
