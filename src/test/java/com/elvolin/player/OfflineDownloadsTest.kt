/*
 * Checks OfflineDownloads end to end: items are queued, pass through a Robolectric-built
 * AltraDownloadService, fetch bytes from a local HttpServer, land in the media cache and appear on
 * the WatchingHub downloads page. The server can return a generated WAV or a tiny MP4 with byte
 * ranges, an HTML page, or a playlist whose unranged fetch blocks. Robolectric only records
 * started services, so waitFor keeps calling pump, which hands each recorded intent to the service
 * and advances the main looper. The volatile pace and hanging fields let tests slow transfers and
 * see when a request blocks. Each test ends with forgetDownloads, so the next initialize starts
 * from released objects.
 */
package com.elvolin.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is lazy, so the service is built when pump or close first touches it.
     */
    private val service by lazy { Robolectric.buildService(AltraDownloadService::class.java).create() }
    /**
     * Grows by one for each intent delivered, so every startCommand gets a distinct start id.
     */
    private var startId = 0

    // A real WAV file (one second of a 440 Hz tone, 44.1 kHz mono 16-bit), served with byte
    // ranges; `pace` ms between 8 KiB chunks keeps a transfer running long enough to watch.
    private val wav = ByteBuffer.allocate(44 + 88_200).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The RIFF size is 36 plus the data length, which is the whole file minus the first eight
        // bytes; the file totals 44 + 88,200 = 88,244 bytes.
        put("RIFF".toByteArray()); putInt(36 + 88_200); put("WAVEfmt ".toByteArray())
        // The fmt chunk is 16 bytes: PCM format 1, one channel, 44,100 Hz, a byte rate of 44,100 ×
        // 2 = 88,200, a block align of 2 and 16 bits per sample.
        putInt(16); putShort(1); putShort(1); putInt(44_100); putInt(88_200); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(88_200)
        // 44,100 two-byte samples fill the 88,200 data bytes; an amplitude of 8000 keeps every
        // sample well inside the 16-bit range.
        repeat(44_100) { putShort((Math.sin(it * 2 * Math.PI * 440 / 44_100) * 8000).toInt().toShort()) }
    }.array()
    private val video = tinyVideo(30)
    /**
     * These are volatile because the server's threads read them while the test thread writes them.
     */
    @Volatile private var pace = 0L
    @Volatile private var hanging = false
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val range = exchange.requestHeaders.getFirst("Range")
            when {
                path.endsWith(".html") -> exchange.send(200, "<!DOCTYPE html><p>Sign in</p>".toByteArray(), "text/html")
                // The probe's ranged request gets the playlist; the player's own fetch never ends.
                path.endsWith(".m3u8") -> if (range != null) exchange.send(200, "#EXTM3U\n".toByteArray(), "application/x-mpegURL") else { hanging = true; Thread.sleep(120_000) }
                else -> {
                    val media = if (path.endsWith(".mp4")) video else wav
                    // "bytes=100-" gives 100 to size−1, "bytes=0-8191" gives 0 to 8191, and no
                    // header gives the whole file. Only a single range is parsed.
                    val (from, to) = range?.removePrefix("bytes=")?.split("-")
                        ?.let { it[0].toInt() to (it[1].toIntOrNull() ?: (media.size - 1)) } ?: (0 to media.size - 1)
                    if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${media.size}")
                    exchange.responseHeaders.add("Content-Type", if (media === video) "video/mp4" else "audio/wav")
                    // The length is inclusive: a range of 0–8191 sends 8192 bytes. The status is
                    // 206 only when a Range header was present.
                    exchange.sendResponseHeaders(if (range != null) 206 else 200, (to - from + 1).toLong())
                    // runCatching absorbs the write error when the client drops the connection
                    // mid-transfer, as on pause, removal or a server stop, so close still runs.
                    runCatching {
                        // The final chunk is trimmed by minOf: for the 88,244-byte WAV the last
                        // start is 81,920 and 6,324 bytes remain.
                        for (start in from..to step 8192) {
                            exchange.responseBody.write(media, start, minOf(8192, to - start + 1))
                            exchange.responseBody.flush()
                            Thread.sleep(pace)
                        }
                    }
                    exchange.close()
                }
            }
        }
        // Daemon threads from a cached pool serve requests in parallel, and one stuck in its 120 s
        // sleep does not keep the JVM running.
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private lateinit var offline: OfflineDownloads

    /**
     * Sends a fixed-length body, then closes the response stream through use.
     */
    private fun com.sun.net.httpserver.HttpExchange.send(code: Int, body: ByteArray, type: String) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    /**
     * The defaults make the URL end in .wav, so the server answers with the WAV; other extensions
     * select other server branches.
     */
    private fun movie(id: String, source: String = "p1", ext: String = "wav") =
        LibraryItem(id, "Movie $id", "$base/movie/$id.$ext", "Action", "Movies", sourceId = source)

    /**
     * Returns null until an entry with that id appears in the current list.
     */
    private fun entry(id: String) = offline.entries.value.firstOrNull { it.meta.item.id == id }

    @Before fun open() {
        DeviceKeyStore.install()
        // The device is online: media3 starts downloads only on a validated internet connection.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Both capabilities are added so the active network reports validated internet access.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // initialize suspends, so runBlocking holds the test until it returns.
        offline = runBlocking { OfflineDownloads.initialize(app) }
    }

    @After fun close() {
        // runCatching keeps a failed stop, such as after a test has already stopped the server,
        // from skipping the rest of cleanup.
        runCatching { server.stop(0) }
        service.destroy()
        // This drops the helpers DownloadService keeps per service class, so the next test's
        // service does not get the manager released below.
        DownloadService.clearDownloadManagerHelpers()
        forgetDownloads()
    }

    // Android would start AltraDownloadService for each intent the app sends; Robolectric only
    // records them, so each is handed to the one service instance here.
    private fun pump() {
        // Drains the recorded start intents in order until none remain.
        while (true) {
            val intent = shadowOf(rule.activity.application).nextStartedService ?: break
            service.withIntent(intent).startCommand(0, ++startId)
        }
        // Then moves the main looper on by 250 ms and sleeps 20 ms of real time, so download
        // threads make progress between checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(20)
    }

    private fun waitFor(seconds: Long = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            // On timeout, the message lists the current entries to show which state was reached.
            check(System.currentTimeMillis() < end) { "Timed out; entries: ${offline.entries.value}" }
            pump()
        }
    }

    /**
     * Unlike onNodeWithText, this does not fail on zero or several matches; it only reports
     * whether any node contains the text.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun showDownloads(played: (LibraryItem) -> Unit = {}) = rule.activity.setContent {
        // Collecting the entries flow as state makes the hub recompose on every change.
        val entries by offline.entries.collectAsState()
        Column { WatchingHub(LibraryState(), offline, entries, {}, played) }
    }

    @Test fun movieDownloadsWithProgressAndPlaysWithoutNetwork() {
        var played: LibraryItem? = null
        showDownloads { played = it }
        // At 100 ms per 8 KiB chunk, the 11 chunks of the WAV take about 1.1 s, long enough to
        // catch "Downloading · ".
        pace = 100
        offline.add(DownloadMeta(movie("m1")))
        waitFor { shown("Downloading · ") }
        waitFor { shown("Ready · ") }
        rule.onNodeWithText("Used: ${byteSize(wav.size.toLong())}").assertExists()
        // With the server stopped, the click and the reads below can only be served from local
        // data.
        server.stop(0)
        rule.onNodeWithText("Movie m1").performClick()
        assertEquals(movie("m1"), played)
        assertTrue(offline.isComplete("m1"))
        offline.offlineSource("m1")
        // What the offline source reads: the cache alone, with no upstream.
        val source = CacheDataSource.Factory().setCache(offline.cache).setUpstreamDataSourceFactory(null).createDataSource()
        source.open(DataSpec.Builder().setUri(movie("m1").url).build())
        val read = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        // Reads until read returns a negative count, meaning the end of input.
        while (true) { val n = source.read(buffer, 0, buffer.size); if (n < 0) break; read.write(buffer, 0, n) }
        source.close()
        // Equal bytes, header included, show the whole file went into the cache.
        assertArrayEquals(wav, read.toByteArray())
    }

    @Test fun confirmedSeasonDownloadsEveryEpisode() {
        val episodes = (1..3).map {
            LibraryItem("e$it", "Show S01E0$it", "$base/series/e$it.wav", "Drama", "Series", sourceId = "p1", parentSeriesId = "show", seasonNumber = 1, episodeNumber = it)
        }
        // Keeping asked in Compose state lets setting it to null remove the dialog.
        var asked by mutableStateOf<List<LibraryItem>?>(episodes)
        rule.activity.setContent {
            val entries by offline.entries.collectAsState()
            asked?.let { items ->
                DownloadConfirmation(items, { items.forEach { offline.add(DownloadMeta(it, "Show")) }; asked = null }, { asked = null })
            }
            Column { WatchingHub(LibraryState(), offline, entries, {}, {}) }
        }
        rule.onNodeWithText("Download 3 episodes?").assertExists()
        rule.onNodeWithText("Download").performClick()
        rule.onNodeWithText("Series").performClick()
        // This waits up to 60 s because three files must finish.
        waitFor(60) { rule.onAllNodes(hasText("Ready · ", substring = true)).fetchSemanticsNodes().size == 3 }
        rule.onNodeWithText("Show · Drama").assertExists()
        assertEquals(listOf("e1", "e2", "e3"), offline.entries.value.map { it.meta.item.id }.sorted())
    }

    @Test fun pauseResumeAndRemoveFromTheDownloadsPage() {
        showDownloads()
        // At 300 ms per chunk the transfer takes about 3.3 s, leaving time to pause it.
        pace = 300
        offline.add(DownloadMeta(movie("m1")))
        // Waiting for some bytes makes the count checked after pausing meaningful.
        waitFor { (entry("m1")?.bytes ?: 0) > 0 && shown("Downloading · ") }
        // A tap on a running download pauses it; nothing more arrives while it is paused.
        rule.onNodeWithText("Movie m1").performClick()
        waitFor { shown("Paused · ") }
        val bytes = entry("m1")!!.bytes
        // Twenty pumps add at least 400 ms of real time and 5 s of looper time, and the byte count
        // must stay the same throughout.
        repeat(20) { pump() }
        assertEquals(bytes, entry("m1")!!.bytes)
        pace = 0
        rule.onNodeWithText("Movie m1").performClick()
        waitFor { shown("Ready · ") }
        rule.onNodeWithText("Movie m1").performTouchInput { longClick() }
        rule.onNodeWithText("Delete download?").assertExists()
        rule.onNodeWithText("Remove").performClick()
        waitFor { shown("No downloads yet.") }
        // Removing the only download is expected to bring used storage back to zero.
        assertEquals(0L, offline.storageBytes)
    }

    @Test fun downloadLimitStopsWithTheAppsMessage() {
        val limits = app.getSharedPreferences("player", Context.MODE_PRIVATE)
        // The limit is half the WAV, 44,122 bytes, so the download is refused before it starts.
        limits.edit().putLong("download_limit_bytes", wav.size / 2L).commit()
        offline.add(DownloadMeta(movie("m1")))
        waitFor { entry("m1")?.status == "Failed" }
        assertEquals("This video would exceed your download storage limit. Change the limit in Storage settings or delete a download.", entry("m1")!!.error)
        // A limit of 0 lets the retry complete, which the test takes to mean no limit.
        limits.edit().putLong("download_limit_bytes", 0L).commit()
        offline.retry(entry("m1")!!)
        waitFor { entry("m1")?.status == "Completed" }
        // Past the limit while a transfer runs, the refresh pauses it and says why.
        pace = 300
        offline.add(DownloadMeta(movie("m2")))
        waitFor { entry("m2")?.status == "Downloading" }
        // m1 already uses wav.size bytes, so a limit of wav.size is exceeded as soon as m2 stores
        // anything.
        limits.edit().putLong("download_limit_bytes", wav.size.toLong()).commit()
        waitFor { entry("m2")?.status == "Paused" }
        assertEquals("Paused: download storage limit reached. Delete a saved video or increase the limit.", entry("m2")!!.error)
    }

    @Test fun removingAPlaylistRemovesOnlyItsDownloads() {
        offline.add(DownloadMeta(movie("m1", "p1")))
        offline.add(DownloadMeta(movie("m2", "p2")))
        waitFor(60) { offline.isComplete("m1") && offline.isComplete("m2") }
        // removePlaylist runs on Dispatchers.Main and advances through pump's looper idling; await
        // is called only once isCompleted is true.
        val removal = CoroutineScope(Dispatchers.Main).async { offline.removePlaylist("p1") }
        waitFor { removal.isCompleted }
        assertEquals(setOf("m1"), runBlocking { removal.await() })
        assertEquals(listOf("m2"), offline.entries.value.map { it.meta.item.id })
        // Besides the entries list, the download index must no longer hold m1.
        assertEquals(null, offline.manager.downloadIndex.getDownload("m1"))
    }

    @Test fun failuresEndAsFailedWithTheirReasonAndSurviveARestart() {
        // A Live TV item is rejected at once, before anything is queued.
        assertThrows(IllegalArgumentException::class.java) { offline.add(DownloadMeta(movie("tv").copy(section = "Live TV"))) }
        // The .html path returns the sign-in page with type text/html.
        offline.add(DownloadMeta(movie("login", ext = "html")))
        waitFor { entry("login")?.status == "Failed" }
        assertEquals("The provider returned a login or error page.", entry("login")!!.error)
        // A preparation that never answers fails after 60 s instead of waiting for ever.
        offline.add(DownloadMeta(movie("slow", ext = "m3u8")))
        waitFor { hanging }
        // Advancing the main looper by 61 s passes the 60 s preparation timeout while the request
        // is still blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitFor { entry("slow")?.status == "Failed" }
        assertEquals("The server timed out. Tap Retry.", entry("slow")!!.error)
        // Releasing everything and initializing again acts as a restart; both failures and their
        // reasons are expected to come back.
        forgetDownloads()
        offline = runBlocking { OfflineDownloads.initialize(app) }
        waitFor { offline.entries.value.size == 2 }
        assertEquals(listOf("Failed", "Failed"), offline.entries.value.map { it.status })
        assertEquals("The server timed out. Tap Retry.", entry("slow")!!.error)
    }

    @Test fun savedVideoThatFailsPartwayRetriesFromWhereItStopped() {
        // The device's video decoder: a stand-in that passes the frames through and fails once, at
        // the fourth frame.
        var frames = 0
        installVideoDecoder()
        ShadowMediaCodec.addDecoder("test.video.h263", ShadowMediaCodec.CodecConfig(10_000, 10_000) { input, output ->
            check(++frames != 4) { "The decoder failed." }
            output.put(input)
        })
        offline.add(DownloadMeta(movie("m1", ext = "mp4")))
        waitFor { entry("m1")?.status == "Completed" }
        rule.activity.setContent { PlaybackScreen(movie("m1", ext = "mp4"), 0, true, {}, offline = true) { _, _, _ -> } }
        // attachSurfaces is repeated on every poll because the player views appear only after
        // composition.
        waitFor { attachSurfaces(rule.activity.window.decorView); shown("Saved video cannot be played.") }
        val player = playerIn(rule.activity.window.decorView)!!
        val stopped = player.currentPosition
        // Retry goes on from where the video stopped, not from its start.
        rule.onNodeWithText("Retry").performClick()
        // On failure, the message shows both positions; the test expects a nonzero stop point and
        // no rewind.
        assertTrue("${player.currentPosition} < $stopped", stopped > 0 && player.currentPosition >= stopped)
    }

    /**
     * Searches depth-first and returns the player of the first PlayerView found, or null.
     */
    private fun playerIn(view: View): Player? =
        (view as? PlayerView)?.player ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { playerIn(group.getChildAt(it)) } }

    // The app keeps one OfflineDownloads and its cache per process; Robolectric keeps the process
    // between tests, so each test ends by releasing them as a new process would find them.
    private fun forgetDownloads() {
        offline.manager.release()
        offline.cache.release()
        // set(null, null) clears these fields by reflection, which works because they are static;
        // the next initialize then finds them empty.
        listOf("instance", "preparedStorage").forEach {
            OfflineDownloads::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }
}
