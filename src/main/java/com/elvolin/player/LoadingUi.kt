/*
 * Provides the player's loading visuals: a corner spinner that appears only after a delay, and a
 * full-size loading page built on top of it. LoadingPage centers a column holding the brand, the
 * label and the body content, and places CornerLoading in the bottom-end corner of the same box.
 * The page's busy flag drives the spinner's visibility. Both composables do their timing in
 * LaunchedEffect: the spinner waits out its delay, and the page hands focus to the column once
 * loading ends.
 */
package com.elvolin.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay

/**
 * Spinner parked in the bottom-end corner of the surrounding box.
 *
 * It only appears once `visible` has stayed on for half a second, so a brief wait
 * doesn't flash a spinner on screen and vanish again right away. `large` switches
 * to the bigger size, padding and stroke.
 */
@Composable
fun BoxScope.CornerLoading(
    visible: Boolean,
    large: Boolean,
    contentDescription: String = "Loading",
) {
    // Re-armed every time `visible` changes; reset to hidden first, then shown after the delay.
    var delayed by remember { mutableStateOf(false) }
    LaunchedEffect(visible) {
        // Clearing the flag first hides a shown spinner as soon as visible changes, and stops a
        // restarted effect from inheriting an earlier true.
        delayed = false
        if (visible) {
            // If visible turns false during this wait, the effect is cancelled here and the flag
            // stays false, so a 300 ms load never shows a spinner.
            delay(500)
            delayed = true
        }
    }
    val description = uiText(contentDescription)
    if (!(visible && delayed)) return
    // With large, the circle is 64 dp and sits 24 dp from the corner; otherwise it is 40 dp and
    // sits 16 dp away. The indicator's 3 dp padding leaves a ring 58 or 34 dp across.
    Box(
        Modifier
            .align(Alignment.BottomEnd)
            .padding(if (large) 24.dp else 16.dp)
            .size(if (large) 64.dp else 40.dp)
            .background(
                Color(0xF2111E2C),
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier
                .fillMaxSize()
                .padding(3.dp)
                .semantics { this.contentDescription = description },
            color = Color(0xFF15CDCA),
            strokeWidth =
                if (large) 4.dp
                else 3.dp,
            trackColor = Color(0x3315CDCA),
        )
    }
}

/**
 * Self-contained loading page: optional brand, a title and the given body `content`,
 * centered in a column, with a [CornerLoading] spinner shown while [busy].
 *
 * Once the page is [visible] and no longer [busy], focus is requested on the column
 * after the next frame so the content can take it. Text is rendered through [uiText].
 */
@Composable
fun LoadingPage(
    label: String,
    visible: Boolean,
    busy: Boolean = true,
    modifier: Modifier = Modifier,
    showBrand: Boolean = true,
    content: @Composable ColumnScope.() -> Unit = {
        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFF15CDCA), strokeWidth = 3.dp, trackColor = Color(0x3315CDCA))
        Spacer(Modifier.height(4.dp))
        Text(uiText("Loading…"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    },
) {
    val focus = remember { FocusRequester() }
    // Restarts whenever either flag changes, so focus is requested each time the page becomes
    // visible and idle, for example when busy drops to false on a shown page.
    LaunchedEffect(visible, busy) {
        if (visible && !busy) {
            // Suspends until the next frame, giving the column and its focusRequester a chance to
            // be composed and attached before the request.
            withFrameNanos { }
            // The focus target may not be registered yet; a failed request is ignored.
            runCatching { focus.requestFocus() }
        }
    }
    // The box fills the available space so the column can center in it and the spinner can align
    // to its bottom-end corner.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .align(Alignment.Center)
                .padding(24.dp)
                .focusRequester(focus)
                .focusGroup(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (showBrand) SmallBrand()
            Text(uiText(label))
            content()
        }
        // The spinner follows busy, not visible; visible only picks the large size, so a busy page
        // that is not visible still shows the small spinner after the delay. The raw label is
        // passed here and run through uiText inside CornerLoading.
        CornerLoading(visible = busy, large = visible, contentDescription = label)
    }
}
