/*
 * Runs the connection-test screen against real HTTP servers and a video decoder installed for
 * tests, under Robolectric. A stream test on a served file reaches Completed. A missing file ends
 * in Failed with the HTTP 404 message. A stability test gets a stream that stalls partway through,
 * and it passes once the player asks for that stream a second time. The run helper picks a channel
 * and starts the test, attaches surfaces, then pumps the main looper until the expected status
 * text appears.
 */
package com.elvolin.player

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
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
        // live/2.mp4 is never written, so the Dead channel answers 404.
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

    @Test fun stabilityTestReconnectsAStreamThatStallsWhileBuffering() {
        val video = tinyVideo(30)
        val requests = AtomicInteger()
        // The first answer stops after four seconds of video and then sends a byte a second, so
        // the player waits for data with no network error; later answers send the whole file.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Daemon threads, so a handler still sleeping in its trickle loop cannot keep the JVM
            // alive after the test.
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange ->
                val sent = if (requests.incrementAndGet() == 1) video.size - 64 * 26 else video.size
                // Content-Length is the full size even on the first answer, so the player keeps
                // waiting for the bytes still owed.
                exchange.sendResponseHeaders(200, video.size.toLong())
                // runCatching absorbs the write failure once the player drops the connection.
                runCatching { exchange.responseBody.use { out -> out.write(video, 0, sent); out.flush(); for (i in sent until video.size) { Thread.sleep(1_000); out.write(video[i].toInt()); out.flush() } } }
            }
            start()
        }
        rule.activity.setContent { ConnectionTestsScreen(listOf(LibraryItem("x:live:1", "News", "http://127.0.0.1:${server.address.port}/live/1.mp4", "News", "Live TV")), stability = true) }
        run("News", "Reconnecting", "Start stability test")
        // The reconnect asks for the stream again.
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); Thread.sleep(100); requests.get() >= 2 }
        server.stop(0)
    }

    private fun run(channel: String, status: String, start: String = "Start stream test") {
        // The picker reads "Select channel" until a channel is chosen and then shows "News", so
        // this helper relies on News being run first.
        rule.onNodeWithText(if (channel == "News") "Select channel" else "News").performClick()
        rule.onNodeWithText(channel).performClick()
        rule.onNodeWithText(start).performClick()
        rule.waitForIdle()
        // Surfaces are attached only after the start tap has settled.
        attachSurfaces(rule.activity.window.decorView)
        rule.waitUntil(20_000) {
            // Each poll runs the main looper for up to 500 ms so callbacks posted there by the
            // player are delivered.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            runCatching { rule.onNodeWithText(status).assertExists() }.isSuccess
        }
    }
}
