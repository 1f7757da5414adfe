/*
 * Refreshes programme guides through the app's own functions, against a local IPTV provider that
 * serves files from a temporary folder. The xmltv helper builds every guide around one captured
 * time, so each check of what is on now or next uses that same instant. The refresh test reloads
 * both sources, then breaks the Xtream guide and checks that the saved schedules and the stored
 * guide survive. The short EPG test feeds the guide from the provider's catalog. The cancellation
 * test checks that a cancelled refresh clears busy and leaves no message.
 */
package com.elvolin.player

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Guide data: the full XMLTV refresh per source, a damaged guide, and the Xtream short EPG.
@RunWith(RobolectricTestRunner::class)
class GuideTest {
    @get:Rule val folder = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Captured once so the served guide and every schedule lookup share the same instant.
     */
    private val now = System.currentTimeMillis()
    private lateinit var base: String

    @Before fun start() {
        DeviceKeyStore.install()
        File(folder.root, "xmltv.xml").writeText(xmltv(now))
        File(folder.root, "accounts.tsv").writeText("u\tp\tActive\t\n")
        base = "http://127.0.0.1:${IptvProvider.start(0, folder.root.toPath()).address.port}"
    }

    @Test fun refreshReadsXtreamAndM3uGuidesAndADamagedGuideKeepsSchedules() = runBlocking {
        File(folder.root, "guide.xml").writeText(xmltv(now))
        // The playlist names its guide through x-tvg-url, relative to the playlist URL, and tags
        // its one channel news.uk.
        File(folder.root, "live.m3u").writeText("#EXTM3U x-tvg-url=\"guide.xml\"\n#EXTINF:-1 tvg-id=\"news.uk\",News\nnews.ts\n")
        val xtream = SourceProfile("x", "Xtream", "Xtream Codes", base, "u", "p")
        val m3u = SourceProfile("m", "M3U", "M3U", "$base/live.m3u")
        // The M3U channel's guide id differs in case from news.uk, and both channels are expected
        // to get the schedule.
        val channels = listOf(channel("x:live:1", "x", "news.uk"), channel("m:1", "m", "NEWS.uk"))
        val session = LibrarySession(app)
        session.library = LibraryState(items = channels, sources = listOf(xtream, m3u), guideLoaded = false, loadedSections = emptySet())
        val message = mutableStateOf(""); val busy = mutableStateOf("guide"); val storageError = mutableStateOf("")
        // Each refresh writes through the session, runs in the runBlocking scope and reports
        // storage failures to storageError.
        val guide: suspend (SourceProfile) -> Unit = { updateGuideAction(it, session.writes, session, session.store, mutableStateOf(true), this, storageError) }

        runGuideRefresh(guide, xtream, message, busy)
        assertEquals("Guide refreshed.", message.value)
        runGuideRefresh(guide, m3u, message, busy)
        assertEquals("", busy.value)
        // The ended Night News and sport.uk's Match are left out; Morning News (now − 30 min to
        // now + 30 min) and Weather (now + 30 min to now + 90 min) remain.
        channels.forEach { assertEquals(listOf("Morning News", "Weather"), GuideIndex(session.library.programmes).schedule(it, now).map(Programme::title)) }

        // Cuts the Xtream guide off inside an element so it can no longer be parsed.
        File(folder.root, "xmltv.xml").writeText("<tv><programme channel=\"news.uk\"")
        runGuideRefresh(guide, xtream, message, busy)
        assertEquals("Guide refresh failed. Check the XMLTV source.", message.value)
        // The failure is recorded on the Xtream source, first in the list, under the EPG key.
        assertEquals("The provider returned an unreadable XMLTV guide. Saved schedules were kept.", session.library.sources[0].errors["EPG"])
        // A fresh LibraryStore reads the saved guide back and still finds four programmes, as many
        // as the served guide lists.
        assertEquals(4, LibraryStore(app).loadGuide().size)
        assertEquals(listOf("Morning News", "Weather"), GuideIndex(session.library.programmes).schedule(channels[0], now).map(Programme::title))
    }

    @Test fun shortEpgFillsAnXtreamChannelWithoutGuideId() = runBlocking {
        // The provider's catalog gives stream 7 the guide id news.uk, while the library item below
        // has an empty one, so the schedule can only come from the short EPG.
        File(folder.root, "catalog.tsv").writeText("live\t7\tNews\tNews\t\tnews.uk\n")
        val live = channel("x:live:7", "x", "")
        val session = LibrarySession(app)
        session.library = LibraryState(items = listOf(live), sources = listOf(SourceProfile("x", "Xtream", "Xtream Codes", base, "u", "p")), loadedSections = emptySet())
        checkGuideChannel(live, mutableMapOf(), Mutex(), session, session.store, this, mutableStateOf(""))
        assertEquals(listOf("Morning News", "Weather"), GuideIndex(session.library.programmes).schedule(live, now).map(Programme::title))
    }

    @Test fun cancelledRefreshKeepsItsCancellation() = runBlocking {
        val message = mutableStateOf(""); val busy = mutableStateOf("guide")
        val refresh = launch { runGuideRefresh({ awaitCancellation() }, SourceProfile("x", "Xtream", "Xtream Codes", base), message, busy) }
        // yield lets the launched refresh start on runBlocking's single thread before it is
        // cancelled.
        yield()
        refresh.cancelAndJoin()
        assertEquals("", message.value)
        // busy starts as "guide" and is cleared even though the refresh ended by cancellation.
        assertEquals("", busy.value)
    }

    /**
     * Every channel points at the same news.ts; only the id, source and guide id vary.
     */
    private fun channel(id: String, source: String, epgId: String) = LibraryItem(id, "News", "$base/news.ts", "News", "Live TV", epgId = epgId, sourceId = source)
}

// An XMLTV guide with two programmes on news.uk, one on now and one next, and an ended one.
fun xmltv(now: Long): String {
    // UTC with the numeric offset, in the yyyyMMddHHmmss form that XMLTV times use.
    val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    fun programme(channel: String, start: Long, stop: Long, title: String) =
        "<programme channel=\"$channel\" start=\"${format.format(start)}\" stop=\"${format.format(stop)}\"><title>$title</title><desc>About $title</desc></programme>"
    return "<?xml version=\"1.0\"?><tv><channel id=\"news.uk\"/>" +
        programme("news.uk", now - 7_200_000, now - 1_800_000, "Night News") +
        programme("news.uk", now - 1_800_000, now + 1_800_000, "Morning News") +
        programme("news.uk", now + 1_800_000, now + 5_400_000, "Weather") +
        programme("sport.uk", now - 1_800_000, now + 1_800_000, "Match") + "</tv>"
}
