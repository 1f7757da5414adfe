/*
 * Shows the TV guide for two live channels, with programmes parsed from XMLTV generated around the
 * current time. The test reads which programmes each channel lists, moves focus between the
 * channel list and the programme row with the D-pad, and checks that Watch live hands the selected
 * channel to the callback.
 */
package com.elvolin.player

import android.view.KeyEvent as NativeKeyEvent
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvGuideTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun deviceKeyStore() = DeviceKeyStore.install()

    @Test fun guideListsEachChannelsProgrammesMovesByDpadAndWatchesLive() {
        val now = System.currentTimeMillis()
        // "x" is the same value as the channels' sourceId.
        val programmes = XmltvParser.parse(xmltv(now), "x")
        // The stream URLs are empty; the test only checks which item reaches the watch callback
        // and never plays it.
        val channels = listOf(
            LibraryItem("x:live:1", "News", "", "News", "Live TV", epgId = "news.uk", sourceId = "x"),
            LibraryItem("x:live:2", "Sport", "", "Sport", "Live TV", epgId = "sport.uk", sourceId = "x"),
        )
        // Written by the watch callback and read by the last assertion.
        var watched: LibraryItem? = null
        rule.activity.setContent {
            // The clock is held at the moment the XMLTV was built from, so which programmes show
            // does not drift while the test runs; the last callback does nothing.
            TvGuideScreen(channels, rememberGuideIndex(programmes), remember { mutableLongStateOf(now) }, { watched = it }, {})
        }
        // Before any click the guide lists News's programmes Morning News and Weather, but not
        // Night News.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("Morning News").assertExists() }.isSuccess }
        rule.onNodeWithText("Weather").assertExists()
        rule.onNodeWithText("Night News").assertDoesNotExist()
        // Selecting Sport replaces the list: Match appears and News's Weather goes away.
        rule.onNodeWithText("Sport").performClick()
        rule.onNodeWithText("Match").assertExists()
        rule.onNodeWithText("Weather").assertDoesNotExist()

        // Right moves focus from the channel into the programme row that holds Match, and left
        // brings it back to the Sport channel.
        key(NativeKeyEvent.KEYCODE_DPAD_RIGHT)
        rule.onNode(isFocused()).assert(hasAnyDescendant(hasText("Match")))
        key(NativeKeyEvent.KEYCODE_DPAD_LEFT)
        rule.onNode(isFocused()).assert(hasText("Sport"))

        rule.onNodeWithText("Watch live").performClick()
        assertEquals("x:live:2", watched?.id)
    }

    /**
     * Sends a native key down then up through Compose, then waits for idle so focus has moved
     * before the next assertion reads it.
     */
    private fun key(code: Int) {
        listOf(NativeKeyEvent.ACTION_DOWN, NativeKeyEvent.ACTION_UP).forEach { rule.onRoot().performKeyPress(KeyEvent(NativeKeyEvent(it, code))) }
        rule.waitForIdle()
    }
}
