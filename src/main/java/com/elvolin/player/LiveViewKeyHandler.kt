/*
 * Handles keys in the live view as a KeyEvent-to-Boolean function. Center, Enter and Left are
 * always claimed, and Down is claimed only when the guide is enabled. Each claimed key is consumed
 * on both press and release, but it acts only on release. Every other key returns false, so normal
 * focus movement handles it.
 */
package com.elvolin.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Center/Enter opens full screen, Left returns to the channel list, Down (with EPG) jumps into the schedule.
class LiveViewKeyHandler(
    private val epgEnabled: Boolean,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val channels: List<LibraryItem>,
    private val selected: MutableState<LibraryItem?>,
    private val focus: FocusRequester,
    private val scheduleScroll: LazyListState,
    private val programmeFocus: FocusRequester,
    private val fullScreen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        // Consuming the press as well keeps the default focus search from moving focus before the
        // release action runs.
        if (nativeEvent.keyCode in listOf(AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER, AndroidKeyEvent.KEYCODE_DPAD_LEFT)
            || (nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN && epgEnabled)
        ) {
            if (nativeEvent.action == AndroidKeyEvent.ACTION_UP && nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN) {
                // The schedule scrolls to the top and waits one frame so its first item can be
                // composed before focus is requested. runCatching ignores any exception that
                // requestFocus throws if the requester is not attached yet.
                scope.launch {
                    scheduleScroll.scrollToItem(0)
                    withFrameNanos { }
                    runCatching { programmeFocus.requestFocus() }
                }
            }
            else if (nativeEvent.action == AndroidKeyEvent.ACTION_UP && nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT) focusChannel(scope, listState, channels, selected, focus)
            else if (nativeEvent.action == AndroidKeyEvent.ACTION_UP) fullScreen.value = true
            // Claimed keys return true for both presses and releases.
            return true
        }
        return false
    }
}
