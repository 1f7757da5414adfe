/*
 * Plays local WAV files through the app's screens under Robolectric. A local HttpServer serves
 * files from a temporary folder, and player_api.php requests are mapped to "<action>-<id>.json"
 * files there. Responses arrive in 8000-byte chunks 125 ms apart, so media that plays at 16,000
 * bytes per second arrives four times faster than it plays. pass moves time on by sleeping
 * briefly, idling the main looper and advancing the Compose clock. await repeats pass until a text
 * appears. The server records every requested name in requests so tests can check which files were
 * fetched.
 */
package com.elvolin.player

import android.media.MediaFormat
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: HttpServer
    /**
     * A copy-on-write list, because server threads append to it while the test thread reads it.
     */
    private val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * This is a getter, so it reads the port only after setUp has started the server.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before fun setUp() {
        DeviceKeyStore.install()
        // The device's PCM decoder: a stand-in codec that passes the samples through.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("stand-in.raw.decoder").setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createAudioFormat("audio/raw", 8000, 1)).build()
            ).build()
        )
        // Each input buffer is copied to the output unchanged, with 64 KiB input and output
        // buffers.
        ShadowMediaCodec.addDecoder("stand-in.raw.decoder", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
        // The provider: files of a folder by path, the Xtream API answers as "<action>-<id>.json".
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val query = exchange.requestURI.query.orEmpty()
                // action=get_vod_info&vod_id=7 becomes "get_vod_info-7.json". The _id pattern
                // matches vod_id and series_id alike, and a missing match puts "null" in the name,
                // which then gets a 404.
                val name = if (exchange.requestURI.path == "/player_api.php") {
                    Regex("action=([a-z_]+)").find(query)?.groupValues?.get(1) + "-" + Regex("_id=(\\d+)").find(query)?.groupValues?.get(1) + ".json"
                } else exchange.requestURI.path.trimStart('/')
                val file = File(folder.root, name)
                val body = if (file.isFile) file.readBytes() else null
                requests += name
                // For a 404 the length is -1, so no body is sent.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                // Media arrives at 4x its playing speed, as a stream would, so playback takes time.
                exchange.responseBody.use { out -> body?.asList()?.chunked(8000)?.forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(125) } }
            }
            start()
        }
    }

    @After fun tearDown() = server.stop(0)

    // A WAV file of silence, seconds long, 8 kHz mono 16-bit.
    private fun wav(path: String, seconds: Int) {
        // 8000 samples per second at 2 bytes each: 60 seconds is 960,000 bytes.
        val data = 8000 * 2 * seconds
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVE".toByteArray()); put("fmt ".toByteArray()); putInt(16)
            // The byte rate 16000 is 8000 samples × 2 bytes, and the block align is 2.
            putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16); put("data".toByteArray()); putInt(data)
        }
        // The zeroed data after the header is silence; missing parent folders are created first.
        File(folder.root, path).apply { parentFile?.mkdirs(); writeBytes(header.array() + ByteArray(data)) }
    }

    // Lets the player's threads work and moves the device clock on.
    private fun pass(ms: Long = 100) { Thread.sleep(25); ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); rule.mainClock.advanceTimeBy(ms) }
    private fun shows(text: String) = runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess
    /**
     * On timeout, the semantics tree is logged under "TREE" before the error is rethrown.
     */
    private fun await(text: String) = try { rule.waitUntil(30_000) { pass(); shows(text) } } catch (e: Throwable) { rule.onRoot().printToLog("TREE"); throw e }
    /**
     * User u and password p match the movie/u/p and series/u/p paths the tests write.
     */
    private val source get() = SourceProfile("src", "Provider", "Xtream Codes", base, "u", "p")

    @Test fun movieDetailsLoadPlayAndResume() {
        wav("movie/u/p/7.wav", 60)
        File(folder.root, "get_vod_info-7.json").writeText("""{"info":{"plot":"A night on the last train.","genre":"Drama","releasedate":"2004-05-02","rating":"8.5"}}""")
        val item = LibraryItem("src:vod:7", "Night Train", "$base/movie/u/p/7.wav", "Drama", "Movies", sourceId = "src")
        var played: Pair<LibraryItem, Long>? = null
        var progress by mutableStateOf(emptyList<WatchProgress>())
        var playing by mutableStateOf(false)
        rule.activity.setContent {
            // The progress callback keeps a single WatchProgress, holding the last position and
            // duration reported.
            if (playing) PlaybackScreen(item, 0, true, { playing = false }) { p, d, _ -> progress = listOf(WatchProgress(item.id, p, d, 1)) }
            else DetailsScreen(item, source, emptyList(), progress, emptySet(), false, {}, { i, s, _ -> played = i to s }, {}, {})
        }
        // The plot text comes from get_vod_info-7.json, so its appearance shows the details
        // request was served.
        await("A night on the last train.")
        // The release date shortens to its year, and the rating "8.5" shows as "★ 8.5/10".
        rule.onNodeWithText("2004 · Drama · ★ 8.5/10").assertExists()
        rule.onNodeWithText("Play").performClick()
        // Play from the details screen starts at position 0.
        assertEquals(item to 0L, played)
        playing = true
        await("Pause")
        // The loop ends once "0:00" is no longer shown, meaning the position has moved on.
        rule.waitUntil(30_000) { Thread.sleep(50); pass(); !shows("0:00") }
        rule.onNodeWithText("Close").performScrollTo().performClick()
        rule.waitForIdle()
        val saved = progress.single()
        // The saved position must lie strictly between the start and the duration.
        assertTrue("$saved", saved.positionMs in 1 until saved.durationMs)
        await("Resume · ${playbackTime(saved.positionMs)}")
        rule.onNodeWithText("Resume · ${playbackTime(saved.positionMs)}").performClick()
        assertEquals(item to saved.positionMs, played)
    }

    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @Test fun seriesEpisodePlaysByRemoteAndNextMovesOn() {
        wav("series/u/p/11.wav", 30); wav("series/u/p/12.wav", 30)
        // The episodes are listed out of order, yet the queue is expected in episode order.
        File(folder.root, "get_series_info-3.json").writeText("""{"info":{"plot":"Two nights."},"episodes":{"1":[
            {"id":"12","title":"Show S01E02 Return","episode_num":2,"container_extension":"wav"},
            {"id":"11","title":"Show S01E01 Departure","episode_num":1,"container_extension":"wav"}]}}""")
        val show = LibraryItem("src:series:3", "Show", "", "Drama", "Series", sourceId = "src", seriesId = "3")
        var episodes by mutableStateOf(emptyList<LibraryItem>())
        var played: Triple<LibraryItem, Long, List<LibraryItem>>? = null
        rule.activity.setContent { DetailsScreen(show, source, episodes, emptyList(), emptySet(), true, {}, { i, s, q -> played = Triple(i, s, q) }, { episodes = it }, {}) }
        await("E1 · Departure")
        rule.onNodeWithText("E1 · Departure").performSemanticsAction(SemanticsActions.RequestFocus)
        rule.onNodeWithText("E1 · Departure").performKeyInput { pressKey(Key.DirectionCenter) }
        val (first, start, queue) = played!!
        assertEquals(listOf("Departure", "Return"), queue.map { it.title.substringAfterLast(' ') })
        var current by mutableStateOf(first)
        rule.activity.setContent {
            // key(current.id) makes Compose rebuild PlaybackScreen for each new item instead of
            // reusing the old one.
            key(current.id) {
                // onNext is null when adjacentItem finds no item one step after the current one.
                PlaybackScreen(current, start, true, {}, onNext = adjacentItem(queue, current.id, 1)?.let { next -> { current = next } }) { _, _, _ -> }
            }
        }
        await("Pause")
        rule.onNodeWithText("Next ›").performClick()
        await("Show S01E02 Return")
        // Besides the title change, the second episode's file must actually be requested.
        rule.waitUntil(10_000) { pass(); "series/u/p/12.wav" in requests }
    }

    @Test fun onlineSubtitleIsShownAtItsTimesAndShifted() {
        val subtitles = folder.newFolder("subtitles")
        // CRLF line ends, an italic tag and &amp; are expected to come out as "Hello there" and
        // "Bye & out".
        File(subtitles, "Night Train (2004).EN.srt").writeText("1\r\n00:00:01,000 --> 00:00:02,000\r\n<i>Hello</i> there\r\n\r\n2\r\n00:00:03,000 --> 00:00:04,000\r\nBye &amp; out\r\n")
        // Only the file that matches the title should be offered; this one has a different title.
        File(subtitles, "Other Film (2004).EN.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\nNo\n")
        val backend = SubtitleBackend.start(subtitles, 0)
        wav("movie/u/p/7.wav", 10)
        val item = LibraryItem("src:vod:7", "Night Train (2004)", "$base/movie/u/p/7.wav", "Drama", "Movies")
        val playback = SubtitlePlayback(SubtitleStore(rule.activity, "http://127.0.0.1:${backend.address.port}"), item.id, SubtitleQuery.from(item)).apply { restored = true }
        val player = ExoPlayer.Builder(rule.activity).build().apply { setMediaItem(MediaItem.fromUri(item.url)); prepare() }
        val view = PlayerView(rule.activity).apply { this.player = player; useController = false }
        try {
            rule.activity.setContent {
                VideoControls(player, view, item.title, true, false, Modifier.fillMaxSize(), {}, null, null, SleepState(), "", "", {}, playback, false, {})
            }
            rule.onNodeWithText("Subtitles").performClick()
            rule.onNodeWithText("Online").performClick()
            await("EN · Night Train (2004)")
            rule.onNodeWithText("EN · Night Train (2004)").performClick()
            rule.waitUntil(30_000) { pass(); playback.external }
            // Two nodes show "Close" here, and the second one is clicked.
            rule.onAllNodesWithText("Close")[1].performClick()
            player.seekTo(1_500); await("Hello there")
            player.seekTo(3_500); await("Bye & out")
            // 2.2 s falls between cue 1, ending at 2.0, and cue 2, starting at 3.0, so no text
            // should show.
            player.seekTo(2_200)
            rule.waitUntil(5_000) { pass(); !shows("Hello there") && !shows("Bye & out") }
            rule.onNodeWithText("Subtitles").performClick()
            rule.onNodeWithText("Subtitle settings").performClick()
            // A 0.5 s delay moves cue 1 to 1.5–2.5 s, which covers the current 2.2 s, so "Hello
            // there" shows again.
            rule.onNodeWithText("Later +0.5 s").performScrollTo().performClick()
            await("Hello there")
            // A new SubtitleStore reading 500 shows the delay was saved, not just applied.
            assertEquals(500L, SubtitleStore(rule.activity).selection(item.id).delayMs)
        } finally {
            player.release(); backend.stop(0)
        }
    }

    @Test fun remoteKeysSeekAndPause() {
        wav("movie/u/p/9.wav", 90)
        val player = ExoPlayer.Builder(rule.activity).build().apply { setMediaItem(MediaItem.fromUri("$base/movie/u/p/9.wav")); prepare() }
        val view = PlayerView(rule.activity).apply { this.player = player; useController = false }
        val playback = SubtitlePlayback(SubtitleStore(rule.activity), "x", SubtitleQuery("x"))
        // Dispatches a platform key event through the activity with the given action and repeat
        // count, then waits for idle.
        fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) { rule.activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat)); rule.waitForIdle() }
        try {
            rule.activity.setContent { VideoControls(player, view, "x", false, false, Modifier.fillMaxSize(), {}, null, null, SleepState(), "", "", {}, playback, false, {}) }
            // The duration reads 90,000 once the 90-second WAV is known to the player.
            rule.waitUntil(20_000) { pass(); player.duration == 90_000L }
            repeat(5) { pass() }
            // A single press and release is expected to seek from 0 to 10 s.
            key(KeyEvent.KEYCODE_DPAD_RIGHT); key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP)
            assertEquals(10_000L, player.currentPosition)
            // A press held for one repeat is expected to move from 10 s to 70 s.
            key(KeyEvent.KEYCODE_DPAD_RIGHT); key(KeyEvent.KEYCODE_DPAD_RIGHT, repeat = 1); key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP)
            assertEquals(70_000L, player.currentPosition)
            key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP)
            // ExoPlayer starts with playWhenReady false, so the key is expected to start playback.
            assertTrue(player.playWhenReady)
        } finally {
            player.release()
        }
    }

    @Test fun missingStreamShowsTheMessageUntilTheNextItem() {
        wav("movie/u/p/9.wav", 60)
        // No 8.mp4 exists in the folder, so the server answers 404.
        var current by mutableStateOf(LibraryItem("src:vod:8", "Gone", "$base/movie/u/p/8.mp4", "Drama", "Movies"))
        rule.activity.setContent { PlaybackScreen(current, 0, true, {}, onNext = { current = LibraryItem("src:vod:9", "Here", "$base/movie/u/p/9.wav", "Drama", "Movies") }) { _, _, _ -> } }
        await("The selected stream was not found (HTTP 404).")
        rule.onNodeWithText("Retry").assertExists()
        rule.onNodeWithText("Next ›").performClick()
        await("Pause")
        rule.onNodeWithText("Here").assertExists()
    }

    @Test fun subtitleFilesAndQueriesRead() {
        // The input holds a BOM, a cue setting, an {\an8} tag, bold markup, &lt; and &nbsp;, and
        // an hour-long timestamp. Only "Tom <3 Jerry" and the times at 1 h are expected to remain.
        val vtt = "\uFEFFWEBVTT\n\n00:01.000 --> 00:02.500 align:start\n{\\an8}<b>Tom</b> &lt;3&nbsp;Jerry\n\n01:00:00.000 --> 01:00:01.000\nLate\n"
        assertEquals(listOf(SubtitleCue(1_000, 2_500, "Tom <3 Jerry"), SubtitleCue(3_600_000, 3_601_000, "Late")), SubtitleFormats.parse(vtt.toByteArray()))
        // The bracketed prefix and the year are expected to be split off the title.
        assertEquals(SubtitleQuery("Night Train", "movie", "2004"), SubtitleQuery.from(LibraryItem("a", "[EN] Night Train (2004)", "", "", "Movies")))
        // "S02E05" gives season "2", episode "05" and type "tv".
        assertEquals(SubtitleQuery("Show", "tv", "", "2", "05"), SubtitleQuery.from(LibraryItem("b", "Show S02E05", "", "Season 2", "Series")))
    }
}
