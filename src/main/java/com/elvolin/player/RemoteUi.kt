/*
 * Provides Compose dialogs and reading panels that can be driven by a TV remote as well as by
 * touch. tvLayout reads a "mode" string from the "display" shared preferences. Both dialogs use
 * that result to decide whether to move focus onto a control one frame after they first appear.
 * RemoteReadPanel turns its focus state into highlight colours and passes that state to its
 * content through LocalReadFocused. RemoteTextDialog places long text inside such a panel and maps
 * D-pad up and down onto the panel's scroll state.
 */
package com.elvolin.player

import android.content.Context
import android.view.KeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

/**
 * Defaults to false, so content placed outside any RemoteReadPanel reads itself as unfocused;
 * being static, a change recomposes the whole provided subtree rather than only the readers.
 */
val LocalReadFocused =
    staticCompositionLocalOf { false }

/**
 * Preferences are read again on every recomposition; only the exact value "TV" enables the remote
 * path, and a missing key yields "" and so false.
 */
@Composable
fun tvLayout() =
    LocalContext.current
        .getSharedPreferences(
            "display",
            Context.MODE_PRIVATE
        )
        .getString("mode", "") == "TV"

@Composable
fun RemoteConfirm(
    title: String,
    message: String,
    confirmLabel: String = "Remove",
    dismissLabel: String = "Cancel",
    confirm: () -> Unit,
    dismiss: () -> Unit
) {
    // Attached to the dismiss button, so on TV the remote starts on the cancel action and a stray
    // OK press dismisses rather than confirms.
    val initialFocus =
        remember { FocusRequester() }
    val tv = tvLayout()
    // Keyed on tv, so the effect reruns if the preference result changes between recompositions
    // and does nothing off TV.
    LaunchedEffect(tv) {
        if (!tv) return@LaunchedEffect
        // Waits one frame so the dismiss button is composed and its requester attached before
        // focus is requested; runCatching drops any failure so the dialog still shows without
        // initial focus.
        withFrameNanos {}
        runCatching {
            initialFocus.requestFocus()
        }
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            FocusButton(
                confirmLabel,
                onClick = confirm
            )
        },
        dismissButton = {
            FocusButton(
                dismissLabel,
                modifier = Modifier.focusRequester(
                    initialFocus
                ),
                onClick = dismiss
            )
        },
        title = { Text(uiText(title)) },
        text = { Text(uiText(message)) },
        shape = RoundedCornerShape(5.dp)
    )
}

@Composable
fun RemoteReadPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Tracks hasFocus, which is true when the panel or any descendant holds focus.
    val focused = remember {
        mutableStateOf(false)
    }
    // The panel itself is made focusable so D-pad navigation can land on read-only content; while
    // focused it swaps to the teal fill, white text and a 3dp border, and reverts to theme colours
    // otherwise.
    Surface(
        modifier = modifier
            .onFocusChanged {
                focused.value = it.hasFocus
            }
            .focusable(),
        shape = RoundedCornerShape(5.dp),
        color = if (focused.value) Color(
            0xFF005D60
        ) else MaterialTheme.colorScheme.surface,
        contentColor = if (focused.value) {
            Color.White
        } else {
            MaterialTheme.colorScheme.onSurface
        },
        border = if (focused.value) BorderStroke(
            3.dp,
            Color(0xFF15CDCA)
        ) else null
    ) {
        // Lets content adjust its own styling to match the highlighted background.
        CompositionLocalProvider(
            LocalReadFocused provides focused.value
        ) {
            Column(
                Modifier.padding(10.dp),
                verticalArrangement =
                    Arrangement.spacedBy(4.dp),
                content = content
            )
        }
    }
}

@Composable
fun RemoteTextDialog(
    title: String,
    text: String,
    dismiss: () -> Unit
) {
    // One scroll state is shared by the Text's verticalScroll and the key handler below.
    val scroll =
        rememberScrollState()
    // Needed because scrollTo suspends and the key handler does not.
    val scope = rememberCoroutineScope()
    val focusRequester =
        remember { FocusRequester() }
    val tv = tvLayout()
    // Same one-frame-deferred focus as RemoteConfirm, here targeting the read panel so up and down
    // scroll at once.
    LaunchedEffect(tv) {
        if (!tv) return@LaunchedEffect
        withFrameNanos {}
        runCatching {
            focusRequester.requestFocus()
        }
    }
    Dialog(onDismissRequest = dismiss) {
        Surface(
            shape = RoundedCornerShape(5.dp)
        ) {
            // Height is capped at 85% of the screen, e.g. screenHeightDp 720 gives at most 612dp.
            Column(
                Modifier
                    .widthIn(
                        max = 600.dp
                    )
                    .heightIn(
                        max = (LocalConfiguration.current.screenHeightDp * .85f).dp
                    )
                    .padding(16.dp),
                verticalArrangement =
                    Arrangement.spacedBy(8.dp)
            ) {

                Text(
                    title,
                    style =
                        MaterialTheme
                            .typography
                            .titleMedium
                )

                // weight(1f, false) lets the panel shrink so the Back button stays on screen,
                // without stretching the panel when the text is short.
                RemoteReadPanel(
                    Modifier
                        .weight(1f, false)
                        .focusRequester(
                            focusRequester
                        )
                        .onPreviewKeyEvent {
                            val event =
                                it.nativeKeyEvent

                            // D-pad up/down scrolls the text; the key is consumed only while scrolling is possible
                            val direction = when (
                                event.keyCode
                            ) {
                                KeyEvent.KEYCODE_DPAD_UP -> -1
                                KeyEvent.KEYCODE_DPAD_DOWN -> 1
                                else -> 0
                            }

                            // At an edge the key is not consumed, e.g. value 0 with up returns
                            // false, so normal focus movement such as down to Back takes over.
                            if (
                                direction != 0 &&
                                (
                                    if (direction < 0) {
                                        scroll.value > 0
                                    } else {
                                        scroll.value < scroll.maxValue
                                    }
                                )
                            ) {
                                // Only ACTION_DOWN scrolls, but the matching key-up is also
                                // consumed so it does not reach other handlers; a held key repeats
                                // ACTION_DOWN and steps again each time.
                                if (
                                    event.action ==
                                        KeyEvent.ACTION_DOWN
                                ) {
                                    scope.launch {
                                        // Steps 100 pixels and clamps, e.g. value 250, maxValue
                                        // 300, down gives 350, coerced to 300.
                                        scroll.scrollTo(
                                            (
                                                scroll
                                                    .value +
                                                    direction *
                                                    100
                                                )
                                                .coerceIn(
                                                    0,
                                                    scroll
                                                        .maxValue
                                                )
                                        )
                                    }
                                }
                                true
                            } else {
                                false
                            }
                        }
                ) {
                    // The Text is the scroll container while the surrounding panel is the focus
                    // target that receives the keys.
                    Text(
                        text,
                        Modifier
                            .verticalScroll(scroll)
                    )
                }

                // Calls the same dismiss as a tap outside the dialog or the system back action.
                FocusButton(
                    "Back",
                    onClick = dismiss
                )
            }
        }
    }
}
