package com.elvolin.player

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
class ConnectionTestsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val folder = TemporaryFolder()

    @Before fun setUp() {
        DeviceKeyStore.install()
        installVideoDecoder()
    }

    @Test fun streamTestRunsToItsResultAndADeadChannelFails() {
        File(folder.root, "live").mkdirs()
        File(folder.root, "live/1.mp4").writeBytes(tinyVideo(30))
        val base = "http://127.0.0.1:${IptvProvider.start(0, folder.root.toPath()).address.port}"
        val channels = listOf(
            LibraryItem("x:live:1", "News", "$base/live/1.mp4", "News", "Live TV"),
            LibraryItem("x:live:2", "Dead", "$base/live/2.mp4", "News", "Live TV"),
        )
        rule.activity.setContent { ConnectionTestsScreen(channels, stability = false) }
        run("News", "Completed")
        rule.onNodeWithText("First picture and playback sample checked.").assertExists()
        run("Dead", "Failed")
        rule.onNodeWithText("The selected stream was not found (HTTP 404).").assertExists()
    }

    private fun run(channel: String, status: String) {
        rule.onNodeWithText(if (channel == "News") "Select channel" else "News").performClick()
        rule.onNodeWithText(channel).performClick()
        rule.onNodeWithText("Start stream test").performClick()
        rule.waitForIdle()
        attachSurfaces(rule.activity.window.decorView)
        rule.waitUntil(20_000) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            runCatching { rule.onNodeWithText(status).assertExists() }.isSuccess
        }
    }
}
