package com.elvolin.player

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val folder: File = Files.createTempDirectory("provider").toFile()
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val page = mutableStateOf("Add playlist")
    private val setupParent = mutableStateOf<String?>("Playlists")

    @Before fun start() {
        DeviceKeyStore.install()
        server = IptvProvider.start(0, folder.toPath())
        base = "http://127.0.0.1:${server.address.port}"
        File(folder, "accounts.tsv").writeText("viewer\tsecret\tActive\t1893456000\n")
        File(folder, "catalog.tsv").writeText(
            "live\t1\tNews\tNews One\t\tnews.one\nlive\t2\tSports\tSport Two\t\t\n" +
                "movie\t10\tAction\tFast Film\t\tmkv\t7.5\t1700000000\nseries\t100\tDrama\tLong Show\t\t8\t1700000001\n"
        )
        File(folder, "playlist.m3u").writeText(
            "#EXTM3U x-tvg-url=\"guide.xml\"\n" +
                "#EXTINF:-1 tvg-id=\"news.one\" tvg-logo=\"$base/one.png\" group-title=\"News\",News One\n$base/live/one.ts\n" +
                "#EXTINF:-1,Sport Two\n#EXTGRP:Sports\n$base/live/two.ts\n" +
                "#EXTINF:-1 group-title=\"Action\",Fast Film\n$base/movie/film.mp4\n" +
                "#EXTINF:-1 group-title=\"Drama\",Long Show S01E01 Pilot\n$base/series/show-1.mp4\n" +
                "#EXTINF:-1 group-title=\"Drama\",Long Show S01E02\n$base/series/show-2.mp4\n"
        )
        File(folder, "page.html").writeText("<html><body>Welcome</body></html>")
    }

    @After fun stop() = server.stop(0)

    private fun connect(session: LibrarySession): suspend (SourceProfile) -> Unit =
        { saveProfile(session.writes, session, session.store, setupParent, page, it) }

    private fun input(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    private fun LibrarySession.categories(section: String) =
        library.activeItems().filter { it.section == section }.groupBy { it.category }.mapValues { (_, items) -> items.map { it.title } }

    @Test fun m3uPlaylistIsAddedAtOnboardingAndOpensAgainBySection() {
        val session = LibrarySession(app)
        rule.activity.setContent { PlaylistOnboarding(tv = false, connect = connect(session)) }
        rule.onNodeWithText("M3U").performClick()
        rule.onNodeWithContentDescription("Playlist name").performTextInput("Home")
        rule.onNodeWithContentDescription("Playlist URL").performTextInput("$base/playlist.m3u")
        rule.onNodeWithText("Validate & continue").performClick()
        rule.waitUntil(10_000) { page.value == "Playlists" }
        val source = session.library.sources.single()
        assertEquals("M3U" to "Home", source.type to source.name)
        assertEquals(setOf("Live TV", "Movies", "Series"), source.updates.keys)
        assertEquals(mapOf("News" to listOf("News One"), "Sports" to listOf("Sport Two")), session.categories("Live TV"))
        assertEquals(mapOf("Action" to listOf("Fast Film")), session.categories("Movies"))
        assertEquals(mapOf("Drama" to listOf("Long Show"), "Season 1" to listOf("Episode 1 · Pilot", "Episode 2")), session.categories("Series"))
        val channel = session.library.items.first { it.title == "News One" }
        assertEquals("news.one" to "$base/one.png", channel.epgId to channel.artwork)
        assertEquals("$base/guide.xml", SourceClient.discoverGuide(source))

        // A new start reads the saved sources and opens a section when a page needs it.
        val restarted = LibrarySession(app)
        val loadFailed = mutableStateOf(false)
        val sectionError = mutableStateOf("")
        runBlocking {
            loadPlaylistDetails(restarted, mutableIntStateOf(0), restarted.store, restarted, mutableStateOf(false), loadFailed, restarted, mutableStateOf(""))
            assertTrue(restarted.ready && restarted.library.items.isEmpty())
            loadSections(restarted, source.id, listOf("Movies"), sectionError, mutableStateOf(false), restarted.writes, restarted, restarted.store)
        }
        assertEquals("" to mapOf("Action" to listOf("Fast Film")), sectionError.value to restarted.categories("Movies"))
        assertEquals(emptyMap<String, List<String>>(), restarted.categories("Live TV"))
    }

    @Test fun xtreamPlaylistIsAddedInSourceSetupAndRefreshed() {
        val session = LibrarySession(app)
        val refreshScope = kotlinx.coroutines.MainScope()
        val storageError = mutableStateOf("")
        rule.activity.setContent {
            Column {
                SourceSetup(session.library.sources, connect = connect(session))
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
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("The server rejected the username or password. Check your credentials.").assertExists() }.isSuccess }
        assertTrue(session.library.sources.isEmpty())

        rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("secret")
        rule.onNodeWithText("Validate and save").performClick()
        rule.waitUntil(10_000) { page.value == "Playlists" }
        val source = session.library.sources.single()
        assertEquals("Xtream Codes" to "1893456000", source.type to source.expiresAt)
        assertEquals(mapOf("News" to listOf("News One"), "Sports" to listOf("Sport Two")), session.categories("Live TV"))
        assertEquals(mapOf("Action" to listOf("Fast Film")), session.categories("Movies"))
        assertEquals(mapOf("Drama" to listOf("Long Show")), session.categories("Series"))
        assertEquals("$base/live/viewer/secret/1.ts", session.library.items.first { it.title == "News One" }.url)

        // "Refresh all" reads every section again from the provider.
        File(folder, "catalog.tsv").appendText("movie\t11\tComedy\tFunny Film\t\tmp4\t\t\n")
        rule.onNodeWithText("Refresh all").performClick()
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Source refreshed.").assertExists() }.isSuccess }
        assertEquals(mapOf("Action" to listOf("Fast Film"), "Comedy" to listOf("Funny Film")), session.categories("Movies"))
    }
}
