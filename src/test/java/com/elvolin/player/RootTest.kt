package com.elvolin.player

import android.content.Context
import android.view.KeyEvent as NativeKeyEvent
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertIsFocused
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The part of the root behind the activation gate, as the app shows it once activation allows it.
abstract class RootScreens {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    protected val app: Context = ApplicationProvider.getApplicationContext()

    @Before fun deviceKeyStore() = DeviceKeyStore.install()

    protected fun showRoot(tv: Boolean = false) = rule.activity.setContent { PlayerRoot(rule.activity, ActivationState(null, null), tv, remember { mutableStateOf(if (tv) "TV" else "Phone") }) }

    protected fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // Onboarding as a new user fills it: an M3U playlist with a channel, a movie and a series episode.
    protected fun addPlaylistAtOnboarding() {
        submitOnboarding(servePlaylist())
        // Each section is read whatever the root shows meanwhile.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Last updated: just now").fetchSemanticsNodes().size == 3 }
    }

    // A provider's M3U playlist with a channel, a movie and a series episode; returns its address.
    protected fun servePlaylist(): String {
        val folder = Files.createTempDirectory("provider").toFile()
        val base = "http://127.0.0.1:${IptvProvider.start(0, folder.toPath()).address.port}"
        File(folder, "list.m3u").writeText(
            "#EXTM3U\n#EXTINF:-1 group-title=\"News\",News One\n$base/live/1.ts\n#EXTINF:-1 group-title=\"Action\",Fast Film\n$base/movie/1.mp4\n" +
                "#EXTINF:-1 group-title=\"Drama\",Long Show S01E01\n$base/series/1.mp4\n"
        )
        return "$base/list.m3u"
    }

    // Fills onboarding's M3U form with a playlist address and submits it.
    protected fun submitOnboarding(url: String) {
        waitFor("Validate & continue")
        rule.onNodeWithText("M3U").performClick()
        rule.onNodeWithContentDescription("Playlist name").performTextReplacement("Home list")
        rule.onNodeWithContentDescription("Playlist URL").performTextReplacement(url)
        rule.onNodeWithText("Validate & continue").performClick()
    }

    protected fun savePlaylist() = LibraryStore(app).save(LibraryState(sources = listOf(SourceProfile("p1", "Demo", "M3U", "http://127.0.0.1:9/list.m3u")), activeSourceId = "p1"))

}

@RunWith(RobolectricTestRunner::class)
class RootTest : RootScreens() {
    @Test fun playlistAddedAtOnboardingSavesEverySection() {
        showRoot()
        submitOnboarding(servePlaylist())
        // Home shows once the playlist is saved; a section opened at once stays open after every
        // section is read.
        waitFor("Update due")
        rule.onNodeWithText("Live TV").performClick()
        rule.waitUntil(10_000) { LibraryStore(app).loadMetadata().sources.single().updates.size == 3 }
        rule.waitForIdle()
        rule.onNodeWithText("News One").assertExists()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Last updated: just now")
        rule.onNodeWithText("Series").performClick()
        waitFor("Long Show")
    }

}

// Each root test is a class of its own: the library a test leaves behind outlives it in the JVM,
// and each class runs in a JVM of its own.
@RunWith(RobolectricTestRunner::class)
class RootHomeTest : RootScreens() {
    @Test fun homeShowsSectionsAndSettingsPagesReturnWithBack() {
        savePlaylist()
        showRoot()
        waitFor("Live TV")
        rule.onNodeWithText("Movies").assertExists()
        rule.onNodeWithText("Series").assertExists()
        assertEquals(3, rule.onAllNodesWithText("Update due").fetchSemanticsNodes().size)
        rule.onNodeWithText("Settings").performClick()
        waitFor("Appearance")
        rule.onNodeWithText("Appearance").performClick()
        waitFor("Display mode")
        rule.onNodeWithText("TV").performClick()
        assertEquals("TV", app.getSharedPreferences("display", Context.MODE_PRIVATE).getString("mode", null))
        rule.onNodeWithText("Back").performClick()
        waitFor("Language")
        rule.onNodeWithText("Back").performClick()
        waitFor("Update due")
    }
}

@RunWith(RobolectricTestRunner::class)
class RootTvTest : RootScreens() {
    @Test fun afterOnboardingTheRemoteMovesOnHomeAndOpensASection() {
        app.getSharedPreferences("display", Context.MODE_PRIVATE).edit().putString("mode", "TV").commit()
        showRoot(tv = true)
        // A playlist that can't be reached: the error shows and focus is back on the button.
        submitOnboarding("http://127.0.0.1:9/list.m3u")
        waitFor("Validate & continue")
        rule.waitForIdle()
        rule.onNodeWithText("Validate & continue").assertIsFocused()
        addPlaylistAtOnboarding()
        listOf(NativeKeyEvent.KEYCODE_DPAD_DOWN, NativeKeyEvent.KEYCODE_DPAD_CENTER).forEach { code ->
            listOf(NativeKeyEvent.ACTION_DOWN, NativeKeyEvent.ACTION_UP).forEach { rule.onRoot().performKeyPress(KeyEvent(NativeKeyEvent(it, code))) }
            rule.waitForIdle()
        }
        rule.waitUntil(10_000) { listOf("News One", "Fast Film", "Long Show").any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
    }
}

@RunWith(RobolectricTestRunner::class)
class RootRecoveryTest : RootScreens() {
    @Test fun damagedLibraryOffersRetryAndRecoverBringsHome() {
        savePlaylist()
        // A sealed value that no longer opens.
        File(app.filesDir, "playlist-removal.enc").writeText("enc:" + "A".repeat(64))
        showRoot()
        waitFor("Recover")
        rule.onNodeWithText("Retry").assertExists()
        rule.onNodeWithText("Recover").performClick()
        waitFor("Update due")
    }
}

@RunWith(RobolectricTestRunner::class)
class RootStorageTest : RootScreens() {
    @Test fun clearLibraryDataEmptiesTheLibraryAfterItsConfirmation() {
        LibraryStore(app).save(LibraryState(
            items = listOf(LibraryItem("m1", "Film", "http://127.0.0.1:9/movie/1.mp4", "Drama", "Movies", sourceId = "p1")),
            sources = listOf(SourceProfile("p1", "Demo", "M3U", "http://127.0.0.1:9/list.m3u")), activeSourceId = "p1",
        ))
        showRoot()
        waitFor("Settings")
        rule.onNodeWithText("Settings").performClick()
        waitFor("Storage")
        rule.onNodeWithText("Storage").performClick()
        waitFor("Clear library data")
        rule.onNodeWithText("Clear library data").performClick()
        rule.onNodeWithText("Clear library").performClick()
        rule.waitUntil(10_000) { LibraryStore(app).load().items.isEmpty() }
        assertEquals(listOf("p1"), LibraryStore(app).load().sources.map { it.id })
    }
}
