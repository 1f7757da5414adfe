/*
 * Draws the activation screen from an ActivationState: a status line, the device code split into
 * groups of four with a copy button, and a button that calls refresh. The busy flag drives most of
 * the screen: focus timing, the placeholder and button text, whether the button is enabled, and
 * the corner loading indicator. The copied flag is local UI state that swaps the code label for a
 * short time after each copy.
 */
package com.elvolin.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ActivationScreen(state: ActivationState) {
    val scope = rememberCoroutineScope()
    val firstFocus = remember { FocusRequester() }
    val clipboard = LocalClipboardManager.current
    // Only a copy sets this to true, and only the effect below sets it back to false.
    var copied by remember { mutableStateOf(false) }
    // When not busy, wait for the next frame before requesting focus on the button.
    LaunchedEffect(state.busy) {
        if (!state.busy) {
            withFrameNanos { }
            // runCatching keeps a failed focus request, such as one made before the requester is
            // attached, from ending the effect with an exception.
            runCatching { firstFocus.requestFocus() }
        }
    }
    // Keyed on copied, so each copy starts a 1800 ms timer that restores the DEVICE CODE label.
    // Copying again while the flag is still true does not restart the timer, because the key has
    // not changed.
    LaunchedEffect(copied) { if (copied) { delay(1800); copied = false } }
    IntroDesign {
        // Right-hand activation panel.
        Column(
            Modifier.align(Alignment.CenterEnd).fillMaxWidth(if (maxWidth >= 700.dp) 0.49f else 0.59f).padding(start = 8.dp, top = 54.dp, end = 24.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // maxHeight comes from the IntroDesign receiver, so the title shrinks when the whole
            // intro area is shorter than 330 dp.
            Text(uiText("Activate your player"), color = Color.White, fontSize = if (this@IntroDesign.maxHeight < 330.dp) 22.sp else 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = IntroFont)
            Text("●  " + uiText(state.status), color = Color(0xFFA9C5CD), fontSize = 13.sp, fontFamily = IntroFont)
            Spacer(Modifier.height(6.dp))
            // Label above the code; reads COPIED for a moment after copying.
            Text(if (copied) "COPIED" else "DEVICE CODE", color = Color(0xFFA9BCC9), fontSize = 10.sp, fontFamily = IntroFont, letterSpacing = 1.5.sp)
            // Example for codeSize: a width of 352 dp gives (352 - 52) / 12 = 25 sp, and 200 dp
            // gives about 12.3 sp. Widths below 196 dp are clamped to 12 sp.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Scale the code font to the available width, between 12 and 25 sp.
                val codeSize = ((maxWidth.value - 52f) / 12f).coerceIn(12f, 25f).sp
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A code such as "ABCDEFGH" shows as "ABCD-EFGH", and a final group may be
                    // shorter than four. With no lease the text depends on busy. The copy action
                    // builds the same grouped string.
                    Text(
                        state.lease?.deviceCode?.chunked(4)?.joinToString("-") ?: if (state.busy) "Getting code…" else "Unavailable",
                        color = Color.White,
                        fontSize = codeSize,
                        fontFamily = DeviceCodeFont,
                        maxLines = 1,
                        modifier = Modifier.weight(1f)
                    )
                    // Copy icon, or a spacer of the same size when there is no code.
                    if (state.lease != null) SymbolButton(R.drawable.ic_copy, "Copy device code", { state.lease?.let { clipboard.setText(AnnotatedString(it.deviceCode.chunked(4).joinToString("-"))); copied = true } })
                    else Spacer(Modifier.size(48.dp))
                }
            }
            // Expired and blocked players show the lease validity.
            if (state.status == "Expired" || state.status == "Blocked") state.lease?.let { Text(uiText("Validity: " + it.validity()), color = Color(0xFFA9C5CD), fontSize = 12.sp, fontFamily = IntroFont) }
            // The effect above gives this button focus. Clicks are ignored while busy or when
            // there is no client, and refresh runs in the composition's coroutine scope.
            FocusButton(if (state.busy) "Checking…" else "Check activation", { scope.launch { state.refresh() } }, Modifier.focusRequester(firstFocus), enabled = !state.busy && state.client != null)
            if (state.error.isNotBlank()) HintText(state.error)
        }
        // The indicator follows busy, so it shows while the button reads Checking….
        CornerLoading(visible = state.busy, large = tvLayout(), contentDescription = "Checking activation")
    }
}
