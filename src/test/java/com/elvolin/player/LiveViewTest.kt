/*
 * Drives the LiveView composable inside MainActivity under Robolectric. Channel streams are served
 * from a temporary folder by IptvProvider, and programme data comes from XmltvParser. Each test
 * points its channel URLs at the provider's port, sets the content, then polls with waitFor so
 * that queued main-looper work runs between checks. The first test follows playback, guide text,
 * D-pad focus and the favourites toggle. The second uses a file that is absent and expects the
 * retry counter and then the final message.
 */
package com.elvolin.player

import android.view.KeyEvent as NativeKeyEvent
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LiveViewTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val folder = TemporaryFolder()

    @Before fun setUp() {
        DeviceKeyStore.install()
        installVideoDecoder()
    }

    @Test fun channelPlaysInPreviewAndFullScreenWithGuideDpadAndFavorites() {
        File(folder.root, "live").mkdirs()
        File(folder.root, "live/1.mp4").writeBytes(tinyVideo(30))
        File(folder.root, "live/2.mp4").writeBytes(tinyVideo(30))
        // Port 0 lets the system choose a free port, and the real one is read back from
        // address.port so the channel URLs reach the server.
        val base = "http://127.0.0.1:${IptvProvider.start(0, folder.root.toPath()).address.port}"
        // The same now feeds both the programme times and the clock state given to LiveView, so
        // the guide and the clock agree on what is airing.
        val now = System.currentTimeMillis()
        val programmes = XmltvParser.parse(xmltv(now), "x")
        val channels = listOf(
            LibraryItem("x:live:1", "News", "$base/live/1.mp4", "News", "Live TV", epgId = "news.uk", sourceId = "x"),
            LibraryItem("x:live:2", "Sport", "$base/live/2.mp4", "Sport", "Live TV", epgId = "sport.uk", sourceId = "x"),
        )
        // Selection starts on the first channel, so News should play before any click.
        val selected = mutableStateOf<LibraryItem?>(channels[0])
        val favorites = mutableStateOf(emptySet<String>())
        val played = mutableListOf<String>()
        rule.activity.setContent {
            // The favourites callback toggles membership: from an empty set, a long press on News
            // gives {"x:live:1"}, which the test expects to see as "♥ News".
            LiveView(channels, selected, favorites.value, { favorites.value = if (it.id in favorites.value) favorites.value - it.id else favorites.value + it.id }, true,
                rememberGuideIndex(programmes), remember { mutableLongStateOf(now) }, { played += it.id })
        }
        rule.waitForIdle()
        // This runs after the first idle, so attachSurfaces can walk views that LiveView has
        // already composed.
        attachSurfaces(rule.activity.window.decorView)
        waitFor { "x:live:1" in played }
        rule.onNodeWithText("Morning News", useUnmergedTree = true).assertExists()
        // The search string starts with two spaces and is matched as a substring, so it finds the
        // title only where those spaces precede it.
        rule.onNodeWithText("  Weather", substring = true).assertExists()

        rule.onNodeWithText("Sport").performClick()
        waitFor { "x:live:2" in played }
        rule.onNodeWithText("  Match", substring = true).assertExists()
        // Focus is placed on Sport through semantics, so the D-pad keys that follow start from a
        // known node.
        rule.onNodeWithText("Sport").performSemanticsAction(SemanticsActions.RequestFocus)
        key(NativeKeyEvent.KEYCODE_DPAD_RIGHT)
        key(NativeKeyEvent.KEYCODE_DPAD_DOWN)
        rule.onNode(isFocused()).assert(hasAnyDescendant(hasText("  Match", substring = true)))
        key(NativeKeyEvent.KEYCODE_DPAD_LEFT)
        rule.onNode(isFocused()).assert(hasText("Sport"))
        key(NativeKeyEvent.KEYCODE_DPAD_RIGHT)
        // Moving right and pressing centre is expected to open full screen, which takes the
        // channel list, and News with it, out of the tree.
        key(NativeKeyEvent.KEYCODE_DPAD_CENTER)
        rule.onNodeWithText("News").assertDoesNotExist()
        // Back leaves full screen, so the channel list returns and News can be long-pressed.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("News").performTouchInput { longClick() }
        rule.onNodeWithText("♥ News").assertExists()
    }

    @Test fun deadChannelRetriesFiveTimesThenGivesUp() {
        // No live/9.mp4 exists under folder.root, so every attempt fails. The test expects the
        // "1/5" retry label first and the final message after it.
        val dead = LibraryItem("x:live:9", "Dead", "http://127.0.0.1:${IptvProvider.start(0, folder.root.toPath()).address.port}/live/9.mp4", "News", "Live TV")
        rule.activity.setContent {
            LiveView(listOf(dead), mutableStateOf(dead), emptySet(), {}, false, mutableStateOf(null), remember { mutableLongStateOf(0) }, {})
        }
        waitFor { runCatching { rule.onNodeWithText("Reconnecting… 1/5").assertExists() }.isSuccess }
        waitFor { runCatching { rule.onNodeWithText("This channel cannot be played at the moment.").assertExists() }.isSuccess }
    }

    /**
     * Each poll advances the main looper by 500 ms so that posted player and retry callbacks run.
     * The wait fails after 20 seconds.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        condition()
    }

    /**
     * Sends a full press as two Compose key events to the root, down and then up, then waits for
     * idle so focus checks see the result.
     */
    private fun key(code: Int) {
        listOf(NativeKeyEvent.ACTION_DOWN, NativeKeyEvent.ACTION_UP).forEach { rule.onRoot().performKeyPress(KeyEvent(NativeKeyEvent(it, code))) }
        rule.waitForIdle()
    }
}
