package com.elvolin.player

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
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

    protected fun showRoot() = rule.activity.setContent { PlayerRoot(rule.activity, ActivationState(null, null), false, remember { mutableStateOf("Phone") }) }

    protected fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    protected fun savePlaylist() = LibraryStore(app).save(LibraryState(sources = listOf(SourceProfile("p1", "Demo", "M3U", "http://127.0.0.1:9/list.m3u")), activeSourceId = "p1"))

}

@RunWith(RobolectricTestRunner::class)
class RootTest : RootScreens() {
    @Test fun withoutPlaylistShowsOnboarding() {
        showRoot()
        waitFor("Validate & continue")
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
