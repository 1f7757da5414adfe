/*
 * Handles key events for the channel list. Every D-pad left event is consumed, and on release a
 * coroutine scrolls the list to the selected channel, waits a frame, then focuses it. Other keys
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

internal class ChannelLeftKeyHandler(private val scope: CoroutineScope, private val channelScroll: LazyListState, private val channels: List<LibraryItem>, private val selected: LibraryItem?, private val channelFocus: FocusRequester) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
            val nativeEvent = event.nativeKeyEvent
            // Left key is always consumed; the jump only happens on release
            return if (nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT) {
                if (nativeEvent.action == AndroidKeyEvent.ACTION_UP) {
                    scope.launch {
                        // A null selection or an id not in the list gives -1, which is coerced to
                        // 0, the first channel.
                        val selectedIndex = channels.indexOfFirst { it.id == selected?.id }.coerceAtLeast(0)
                        channelScroll.scrollToItem(selectedIndex)
                        // Waits one frame so the scrolled-to item is laid out before focus is
                        // requested.
                        withFrameNanos {
                        }
                        // Any exception from requestFocus is caught, so a failed focus does not
                        // end the coroutine with an error.
                        runCatching { channelFocus.requestFocus() }
                    }
                }
                true
            } else false
        }
}
