/*
 * Builds a modifier that tells a short press from a long press on the D-pad center and Enter keys,
 * with combinedClickable covering touch. A key down starts a 650 ms timer; a key up before it
 * expires runs the click, while expiry or a system long-press flag runs the long action and calls
 * MediaPressGuard.mark. The held and fired flags and the timer job are shared by the key handler,
 * the focus listener and the disposal effect.
 */
package com.elvolin.player

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun mediaSelection(click: () -> Unit, longClick: () -> Unit): Modifier {
    val scope = rememberCoroutineScope()
    // The key handler is remembered once, so it reads the callbacks through these holders to
    // always run the latest ones.
    val latestClick = rememberUpdatedState(click)
    val latestLong = rememberUpdatedState(longClick)
    val held = remember { mutableStateOf(false) }
    val fired = remember { mutableStateOf(false) }
    val timer = remember { mutableStateOf<Job?>(null) }

    // Cancels a pending timer when the modifier leaves composition, so the long action cannot run
    // afterwards.
    DisposableEffect(Unit) { onDispose { timer.value?.cancel() } }

    val onKey = remember(scope, latestLong, latestClick) {
        { keyEvent: KeyEvent ->
            val event = keyEvent.nativeKeyEvent
            val confirmKey = event.keyCode == NativeKeyEvent.KEYCODE_DPAD_CENTER
                    || event.keyCode == NativeKeyEvent.KEYCODE_ENTER
                    || event.keyCode == NativeKeyEvent.KEYCODE_NUMPAD_ENTER
            if (!confirmKey) {
                false
            } else {
                // Only the first down starts a timer; auto-repeated downs fall through to the
                // branches below.
                if (event.action == NativeKeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    timer.value?.cancel()
                    held.value = true
                    fired.value = false
                    // Long press fires after 650 ms unless the key is released first
                    timer.value = scope.launch {
                        val code = event.keyCode
                        val downTime = event.downTime
                        delay(650L)
                        fired.value = true
                        MediaPressGuard.mark(code, downTime)
                        latestLong.value()
                    }
                } else if (event.action == NativeKeyEvent.ACTION_DOWN && event.isLongPress && held.value && !fired.value) {
                    timer.value?.cancel()
                    fired.value = true
                    MediaPressGuard.mark(event.keyCode, event.downTime)
                    latestLong.value()
                } else if (event.action == NativeKeyEvent.ACTION_UP) {
                    timer.value?.cancel()
                    // Clicks only if no long action ran: a release at 300 ms clicks, while a
                    // release at 700 ms does nothing.
                    if (held.value && !fired.value && !event.isCanceled) latestClick.value()
                    held.value = false
                }
                true
            }
        }
    }

    // Losing focus sets fired, so a later key up cannot click.
    return Modifier.onFocusChanged { if (!it.isFocused) { timer.value?.cancel(); fired.value = true } }
        .onPreviewKeyEvent(onKey)
        .combinedClickable(onLongClick = { latestLong.value() }, onClick = { latestClick.value() }, onLongClickLabel = "Add or remove favorite")
}
