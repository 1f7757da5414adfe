/*
 * Covers adding, loading, browsing and removing playlists against a local IPTV provider serving a
 * temporary folder. The folder holds an accounts file, a catalog, an M3U playlist and an HTML
 * page. Sources are saved through saveProfile together with the page and setupParent states, and
 * the tests treat page reaching "Playlists" as the sign of success. One LibrarySession carries the
 * library, store and writes into the app functions, while a fresh session checks what was
 * persisted. The screen is fixed at 1280×720 dp so the browser grid lays titles out in rows that
 * listed can order.
 */
package com.elvolin.player

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class LibraryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val folder: File = Files.createTempDirectory("provider").toFile()
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * Starts on the add-playlist page; a successful save is expected to move it to "Playlists".
     */
    private val page = mutableStateOf("Add playlist")
    private val setupParent = mutableStateOf<String?>("Playlists")

    @Before fun start() {
        DeviceKeyStore.install()
        server = IptvProvider.start(0, folder.toPath())
        base = "http://127.0.0.1:${server.address.port}"
        // One active account, viewer/secret; its last field is what the Xtream source later
        // reports as expiresAt.
        File(folder, "accounts.tsv").writeText("viewer\tsecret\tActive\t1893456000\n")
        // Two live channels (only News One has a guide id), one movie and one series, which are
        // the four items the Xtream load returns.
        File(folder, "catalog.tsv").writeText(
            "live\t1\tNews\tNews One\t\tnews.one\nlive\t2\tSports\tSport Two\t\t\n" +
                "movie\t10\tAction\tFast Film\t\tmkv\t7.5\t1700000000\nseries\t100\tDrama\tLong Show\t\t8\t1700000001\n"
        )
        // Covers each way an entry gets its group: group-title, a separate #EXTGRP line, and
        // series episodes whose S01E01 tags are split into seasons.
        File(folder, "playlist.m3u").writeText(
            "#EXTM3U x-tvg-url=\"guide.xml\"\n" +
                "#EXTINF:-1 tvg-id=\"news.one\" tvg-logo=\"$base/one.png\" group-title=\"News\",News One\n$base/live/one.ts\n" +
                "#EXTINF:-1,Sport Two\n#EXTGRP:Sports\n$base/live/two.ts\n" +
                "#EXTINF:-1 group-title=\"Action\",Fast Film\n$base/movie/film.mp4\n" +
                "#EXTINF:-1 group-title=\"Drama\",Long Show S01E01 Pilot\n$base/series/show-1.mp4\n" +
                "#EXTINF:-1 group-title=\"Drama\",Long Show S01E02\n$base/series/show-2.mp4\n"
        )
        // An HTML page rather than a playlist, for the onboarding error path.
        File(folder, "page.html").writeText("<html><body>Welcome</body></html>")
    }

    @After fun stop() = server.stop(0)

    /**
     * Builds the connect callback that the onboarding and setup screens call with the entered
     * profile; it saves into the given session.
     */
    private fun connect(session: LibrarySession): suspend (SourceProfile) -> Unit =
        { saveProfile(session.writes, session, session.store, setupParent, page, it) }

    /**
     * Picks the editable field whose text matches the label, since several fields share one
     * screen.
     */
    private fun input(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    private fun waitForText(text: String) = rule.waitUntil(10_000) { runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess }

    // Titles as the grid lists them, row by row.
    private fun listed(vararg titles: String) = titles.filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        .sortedBy { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.let { box -> box.top * 10_000 + box.left } }

    /**
     * Maps each category to its titles for the active items of one section.
     */
    private fun LibrarySession.categories(section: String) =
        library.activeItems().filter { it.section == section }.groupBy { it.category }.mapValues { (_, items) -> items.map { it.title } }

    @Test fun m3uPlaylistIsAddedAtOnboardingAndOpensAgainBySection() {
        val session = LibrarySession(app)
        rule.activity.setContent { PlaylistOnboarding(tv = false, connect = connect(session)) }
        rule.onNodeWithText("M3U").performClick()
        rule.onNodeWithContentDescription("Playlist name").performTextInput("Home")
        rule.onNodeWithContentDescription("Playlist URL").performTextInput("$base/page.html")
        rule.onNodeWithText("Validate & continue").performClick()
        // The HTML page is refused with this message and the form stays open for a corrected URL.
        waitForText("The URL did not return an M3U playlist. Check the address and credentials.")
        rule.onNodeWithContentDescription("Playlist URL").performTextReplacement("$base/playlist.m3u")
        rule.onNodeWithText("Validate & continue").performClick()
        rule.waitUntil(10_000) { page.value == "Playlists" }
        val source = session.library.sources.single()
        assertEquals("M3U" to "Home", source.type to source.name)
        // Each of the three sections gets an update entry once the playlist is saved.
        assertEquals(setOf("Live TV", "Movies", "Series"), source.updates.keys)
        assertEquals(mapOf("News" to listOf("News One"), "Sports" to listOf("Sport Two")), session.categories("Live TV"))
        assertEquals(mapOf("Action" to listOf("Fast Film")), session.categories("Movies"))
        // The series title goes under Drama and its episodes under Season 1, numbered from the
        // S01E01 tags, with any text after the tag kept as the episode name.
        assertEquals(mapOf("Drama" to listOf("Long Show"), "Season 1" to listOf("Episode 1 · Pilot", "Episode 2")), session.categories("Series"))
        val channel = session.library.items.first { it.title == "News One" }
        assertEquals("news.one" to "$base/one.png", channel.epgId to channel.artwork)
        // The guide URL comes from x-tvg-url, resolved against the playlist address.
        assertEquals("$base/guide.xml", SourceClient.discoverGuide(source))

        // A new start reads the saved sources and opens a section when a page needs it.
        val restarted = LibrarySession(app)
        val loadFailed = mutableStateOf(false)
        val sectionError = mutableStateOf("")
        runBlocking {
            loadPlaylistDetails(restarted, mutableIntStateOf(0), restarted.store, restarted, mutableStateOf(false), loadFailed, restarted, mutableStateOf(""))
            // The new session loads playlist details only: it is ready, with no items until a
            // section is asked for.
            assertTrue(restarted.ready && restarted.library.items.isEmpty())
            // Only Movies is requested, so Live TV stays empty in the checks below.
            loadSections(restarted, source.id, listOf("Movies"), sectionError, mutableStateOf(false), restarted.writes, restarted, restarted.store)
        }
        assertEquals("" to mapOf("Action" to listOf("Fast Film")), sectionError.value to restarted.categories("Movies"))
        assertEquals(emptyMap<String, List<String>>(), restarted.categories("Live TV"))
    }

    @Test fun xtreamPlaylistIsAddedInSourceSetupAndRefreshed() {
        val session = LibrarySession(app)
        // Refreshes started from "Refresh all" run on this scope rather than one tied to the
        // composition.
        val refreshScope = kotlinx.coroutines.MainScope()
        val storageError = mutableStateOf("")
        rule.activity.setContent {
            Column {
                SourceSetup(session.library.sources, connect = connect(session))
                // "Refresh all" updates every catalog section through the same action the app
                // uses.
                SourceManager(session.library.sources, {}, {}, { source ->
                    catalogSections.forEach { updateSectionAction(source, it, session.writes, session, session.store, refreshScope, storageError) }
                }, {}, {})
            }
        }
        rule.onNodeWithText("Xtream Codes").performClick()
        input("Name", "Server")
        input("Server URL", base)
        input("Username", "viewer")
        input("Password", "wrong")
        rule.onNodeWithText("Validate and save").performClick()
        // The wrong password ends in this message and no source is saved.
        waitForText("The server rejected the username or password. Check your credentials.")
        assertTrue(session.library.sources.isEmpty())

        rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("secret")
        rule.onNodeWithText("Validate and save").performClick()
        rule.waitUntil(10_000) { page.value == "Playlists" }
        val source = session.library.sources.single()
        // The account's last field arrives as the source's expiry.
        assertEquals("Xtream Codes" to "1893456000", source.type to source.expiresAt)
        assertEquals(mapOf("News" to listOf("News One"), "Sports" to listOf("Sport Two")), session.categories("Live TV"))
        assertEquals(mapOf("Action" to listOf("Fast Film")), session.categories("Movies"))
        assertEquals(mapOf("Drama" to listOf("Long Show")), session.categories("Series"))
        // Live URLs carry the username and password as path segments before the stream id.
        assertEquals("$base/live/viewer/secret/1.ts", session.library.items.first { it.title == "News One" }.url)
        // A provider answering auth as true passes the full catalog load as it passes validation.
        assertEquals(4, SourceClient.load(source) { LibraryStore.fetch(it).replace("\"auth\":1", "\"auth\":true") }.size)

        // "Refresh all" reads every section again from the provider.
        File(folder, "catalog.tsv").appendText("movie\t11\tComedy\tFunny Film\t\tmp4\t\t\n")
        // After the refresh, the appended Comedy movie is listed next to the existing Action one.
        rule.onNodeWithText("Refresh all").performClick()
        waitForText("Source refreshed.")
        assertEquals(mapOf("Action" to listOf("Fast Film"), "Comedy" to listOf("Funny Film")), session.categories("Movies"))

        // A failed update keeps the saved catalog and shows why, ready to copy without secrets.
        File(folder, "accounts.tsv").writeText("viewer\tchanged\tActive\t1893456000\n")
        rule.onNodeWithText("Refresh all").performClick()
        waitForText("Live TV: The provider did not return a catalog.")
        rule.onNodeWithText("Copy error details").performClick()
        val clip = app.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The copied text holds only the app name line and the section error.
        assertEquals("ALtra Player 0.11\nLive TV: The provider did not return a catalog.", clip.toString())
        // The Live TV catalog saved before the failed refresh is still shown.
        assertEquals(mapOf("News" to listOf("News One"), "Sports" to listOf("Sport Two")), session.categories("Live TV"))
    }

    @Test fun browserListsByCategorySearchSortFavoritesAndRecents() {
        // addedAt values 1, 3 and 2 give the Recently added order alpha, Gamma, Beta.
        val items = listOf(
            LibraryItem("s:vod:1", "Beta", "$base/movie/1.mp4", "Action", "Movies", sourceId = "s", addedAt = 1),
            LibraryItem("s:vod:2", "alpha", "$base/movie/2.mp4", "Action", "Movies", sourceId = "s", addedAt = 3),
            LibraryItem("s:vod:3", "Gamma", "$base/movie/3.mp4", "Drama", "Movies", sourceId = "s", addedAt = 2),
        )
        val favorites = mutableStateOf(emptySet<String>())
        val recents = RecentPlaybackStore(app)
        val history = mutableStateOf(recents.load())
        val downloaded = mutableListOf<String>()
        rule.activity.setContent {
            LibraryBrowser(
                section = "Movies", items = items, favorites = favorites.value, tv = false, play = {},
                toggleFavorite = { favorites.value = if (it.id in favorites.value) favorites.value - it.id else favorites.value + it.id },
                addPlaylist = {}, openSeries = { item, _, _ -> history.value = recents.played(history.value, item) },
                recentIds = history.value.sortedWith(PlayedAtDescendingComparator()).map { it.itemId }, download = { downloaded += it.title },
            )
        }
        // listed orders titles by top × 10,000 + left, so at top 100 a title at left 20
        // (1,000,020) comes before one at left 300 (1,000,300), and both before any lower row,
        // while left stays under 10,000; by default the given order holds.
        rule.waitUntil(5_000) { listed("Beta", "alpha", "Gamma") == listOf("Beta", "alpha", "Gamma") }
        rule.onNodeWithText("Drama").performClick()
        rule.waitUntil(5_000) { listed("Beta", "alpha", "Gamma") == listOf("Gamma") }
        rule.onNodeWithText("All").performClick()
        rule.onNodeWithText("Sort").performClick()
        rule.onNodeWithText("Title Z–A").performClick()
        // alpha lands last in Z–A, so the title sort ignores case; plain string order would rank
        // lowercase above uppercase and put alpha first.
        rule.waitUntil(5_000) { listed("Beta", "alpha", "Gamma") == listOf("Gamma", "Beta", "alpha") }
        rule.onNodeWithText("Sort").performClick()
        rule.onNodeWithText("Recently added").performClick()
        rule.waitUntil(5_000) { listed("Beta", "alpha", "Gamma") == listOf("alpha", "Gamma", "Beta") }

        rule.onNodeWithText("Search").performClick()
        // Retries until the search field has focus and accepts input.
        rule.waitUntil(5_000) { runCatching { rule.onNode(hasSetTextAction() and isFocused()).performTextInput("ALP") }.isSuccess }
        // "ALP" matches "alpha", so search ignores case.
        rule.waitUntil(5_000) { listed("Beta", "alpha", "Gamma") == listOf("alpha") }
        rule.onNodeWithText("Close search").performClick()

        // A long press toggles the favorite instead of opening the item.
        rule.onNodeWithText("Gamma").performTouchInput { longClick() }
        // The tap reaches openSeries, the only callback here that records a recent.
        rule.onNodeWithText("Beta").performClick()
        assertEquals(setOf("s:vod:3"), favorites.value)
        // A new store instance reads Beta back, so played persists the entry.
        assertEquals(listOf("s:vod:1"), RecentPlaybackStore(app).load().map { it.itemId })
        rule.onNodeWithText("Favorites").performClick()
        rule.waitUntil(5_000) { listed("Beta", "alpha", "Gamma") == listOf("Gamma") }
        rule.onNodeWithText("Recently played").performClick()
        rule.waitUntil(5_000) { listed("Beta", "alpha", "Gamma") == listOf("Beta") }
        // In download mode a tap downloads the item instead of opening it.
        rule.onNodeWithText("Download mode").performClick()
        rule.onNodeWithText("Beta").performClick()
        // In download mode the tap adds Beta to downloads and leaves recents at one entry.
        assertEquals(listOf("Beta") to 1, downloaded to RecentPlaybackStore(app).load().size)
    }

    @Test fun removingAPlaylistDropsItsItemsFavoritesRecentsAndDownloads() {
        val session = LibrarySession(app)
        // Both profiles are saved through the same connect path the screens use, M3U first and
        // Xtream second.
        runBlocking { connect(session)(SourceProfile("kept", "Kept", "M3U", "$base/playlist.m3u")) }
        runBlocking { connect(session)(SourceProfile("gone", "Gone", "Xtream Codes", base, "viewer", "secret")) }
        val removedItem = session.library.items.first { it.sourceId == "gone" }
        val keptItem = session.library.items.first { it.sourceId == "kept" }
        // One favorite and one recent from each source, so the removal must drop only those from
        // Gone.
        session.library = session.library.copy(favorites = setOf(removedItem.id, keptItem.id))
        val recents = RecentPlaybackStore(app)
        val history = mutableStateOf(recents.played(recents.played(emptyList(), keptItem), removedItem))
        val storageError = mutableStateOf("")
        val removing = mutableStateOf(false)
        rule.activity.setContent {
            val scope = rememberCoroutineScope()
            SourceManager(session.library.sources, {}, { source -> removing.value = true; scope.launch { removePlaylist(source, session.store, session, storageError, removing) } }, {}, {}, {})
        }
        // The second Remove button belongs to Gone, the second saved source.
        rule.onAllNodesWithText("Remove")[1].performClick()
        rule.onNodeWithText("Remove Gone?").assertExists()
        // Picks the Remove button inside the confirmation dialog, not one in the list behind it.
        rule.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        // Confirming only stages the removal by marking gone as pending in the session and the
        // store; removeSelectedPlaylist below carries it out.
        rule.waitUntil(5_000) { session.pendingRemoval == "gone" || storageError.value.isNotEmpty() }
        assertEquals("", storageError.value)
        assertEquals("gone", session.store.pendingRemoval())

        val dropped = mutableListOf<String>()
        val removalError = mutableStateOf("")
        // The player is showing an item from the source being removed.
        val playing = mutableStateOf<LibraryItem?>(removedItem)
        val empty = mutableStateOf<LibraryItem?>(null)
        runBlocking {
            removeSelectedPlaylist(
                session, { dropped += it }, removalError, mutableStateOf(false), session.writes, mutableMapOf(), session.store, session,
                recents, history, empty, mutableStateOf(null), playing, mutableStateOf(emptyList()), mutableStateOf(emptyList()), setupParent, page,
            )
        }
        // The callback hears about gone once and no error is reported.
        assertEquals("" to listOf("gone"), removalError.value to dropped)
        assertEquals(listOf("kept"), session.library.sources.map { it.id })
        assertTrue(session.library.items.none { it.sourceId == "gone" } && session.store.playlistItems("gone").isEmpty())
        assertEquals(setOf(keptItem.id), session.library.favorites)
        assertEquals(listOf(keptItem.id), recents.load().map { it.itemId })
        // The pending marker is cleared in both places and the player lets go of the removed item.
        assertEquals(Triple(null, null, null), Triple(session.pendingRemoval, session.store.pendingRemoval(), playing.value))
        // The remaining source becomes the active playlist.
        assertEquals("kept", session.library.activePlaylist()?.id)
    }

    @Test fun hlsMediaPlaylistIsNotAChannelPlaylist() {
        // EXT-X-TARGETDURATION and a segment line make this a media playlist for one stream.
        val hls = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nsegment1.ts\n"
        val error = assertThrows(IllegalArgumentException::class.java) { M3uParser.parse(hls, "$base/stream.m3u8") }
        assertEquals("This is a video stream, not a channel playlist.", error.message)
    }
}
