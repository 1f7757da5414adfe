/*
 * Drives the account and settings screens of MainActivity through the Compose test rule under
 * Robolectric. Tests that need a server start a local HTTP server on a free port and stop it in a
 * finally block, so a failed assertion does not leave the port bound. The tests cover five cases.
 * An activation check ends in the could-not-verify message with no lease. Assigned playlists are
 * not fetched while activation is missing. An update is found and shown, then refused once its
 * file changes. Release URLs are held to the release folder. Playback and storage choices are
 * written to the "player" shared preferences.
 */
package com.elvolin.player

import android.app.Application
import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    /**
     * Each test replaces the activity's content with setContent, so one screen is composed at a
     * time.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before fun deviceKeyStore() = DeviceKeyStore.install()

    // The download reports its progress through the main looper, which Robolectric runs when asked.
    private fun waitFor(text: String) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun accountPageChecksActivationAndMeetsRefusal() {
        // Port 0 lets the system pick the port, and the client URL below is built from the port
        // the server reports.
        val server = LicenceServer.start(0)
        try {
            val client = ActivationClient(app, "http://127.0.0.1:${server.address.port}/v1/activation/check")
            // The state starts from whatever the client has cached; the assertions below expect
            // nothing there, so the panel opens in its awaiting state.
            val state = ActivationState(client, client.cached())
            val sources = listOf(SourceProfile("a", "Home IPTV", "M3U", "http://127.0.0.1/list.m3u"), SourceProfile("b", "Sports", "M3U", "http://127.0.0.1/sports.m3u"))
            val selected = mutableListOf<String>()
            // Only the source-selection callback is recorded; the active source id is "a", so
            // "Home IPTV" is shown as the current playlist.
            rule.activity.setContent { AccountPanel(sources, "a", false, false, {}, { selected += it.id }, {}, state, onCheckAssigned = {}) }
            rule.onNodeWithText("Awaiting activation").assertExists()
            rule.onNodeWithText("Validity: —").assertExists()
            // Without a lease from the server there is no device code to show or copy.
            rule.onNodeWithText("Copy device code").assertDoesNotExist()
            rule.onNodeWithText("Check assigned playlist").assertExists()
            // Tapping the current playlist opens the switcher; picking "Sports" hands its profile
            // to the callback, which records id "b".
            rule.onNodeWithText("Home IPTV").performClick()
            rule.onNodeWithText("Switch playlist").assertExists()
            rule.onNodeWithText("Sports").performClick()
            assertEquals(listOf("b"), selected)
            rule.onNodeWithText("Check activation").performClick()
            // The check ends in this retry message and state.lease stays null, so an unverified
            // check stores no lease.
            waitFor("Activation could not be verified. Check your internet connection or contact support, then retry.")
            assertNull(state.lease)
        } finally {
            server.stop(0)
        }
    }

    @Test fun assignedPlaylistsWaitForActivationAndTheServiceRefuses() {
        val server = LicenceServer.start(0)
        try {
            val client = ActivationClient(app, "http://127.0.0.1:${server.address.port}/v1/activation/check")
            val activation = ActivationState(client, client.cached())
            val session = LibrarySession(app as Application)
            // Marks a remote playlist request as pending, so the call below has a request it could
            // act on.
            session.remoteRequested++
            val busy = mutableStateOf(false)
            // One session fills several parameters and one busy state is passed three times; with
            // activation missing the call is expected to return without touching any of them.
            runBlocking { checkAssignedPlaylists(activation, session, Mutex(), session, busy, busy, busy, mutableStateOf(""), mutableStateOf(null), mutableStateOf(null), session, session.store) }
            // Not allowed: nothing was asked and nothing changed.
            assertEquals(0L, session.remoteLastAttempt)
            assertEquals(emptyList<SourceProfile>(), session.library.sources)
            // Asked directly, the server answers the assigned-playlists request with HTTP 403,
            // which the client raises as RemotePlaylistHttpException carrying that status.
            assertEquals(403, assertThrows(RemotePlaylistHttpException::class.java) { client.assignedRequest("playlists") }.status)
        } finally {
            server.stop(0)
        }
    }

    @Test fun checkForUpdatesFindsReleaseAndRefusesChangedFile() {
        val folder = Files.createTempDirectory("releases").toFile()
        // 2000 bytes counting up and wrapping at 256, so the later rewrite to all sevens changes
        // the content but keeps the size.
        val apk = File(folder, "altra-player-2.apk").apply { writeBytes(ByteArray(2000) { it.toByte() }) }
        // Release description the update server publishes: version code 2, name 0.34, the notes
        // shown later and the APK written above.
        File(folder, "release.properties").writeText("versionCode=2\nversionName=0.34\nminSdk=23\nnotes=Faster guide\nfile=altra-player-2.apk\n")
        val server = UpdateServer.start(folder, 0)
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val updates = AppUpdates(app, "$base/v1/app/update", "$base/releases/")
            // Banner, about screen and details share one AppUpdates, so a check started from one
            // is reflected in all three.
            rule.activity.setContent { Column { UpdateBanner(updates); AboutScreen(updates); UpdateDetails(updates) } }
            rule.onNodeWithText("Check for updates").performClick()
            waitFor("Version 0.34 is available.")
            rule.onNodeWithText("ALtra Player 0.34 is available.").assertExists()
            rule.onNodeWithText("Update available · 0.34").performClick()
            rule.onNodeWithText("0.34 (2)").assertExists()
            rule.onNodeWithText("Faster guide").assertExists()
            rule.onNodeWithContentDescription("Scan to download ALtra Player").assertExists()
            // The file on the server changes after the release was described.
            apk.writeBytes(ByteArray(2000) { 7 })
            rule.onNodeWithText("Download update").performClick()
            waitFor("Update verification failed. Download again.")
            // A failed verification leaves updates.apk empty, so no unverified file is offered.
            assertNull(updates.apk)
        } finally {
            server.stop(0)
            folder.deleteRecursively()
        }
    }

    @Test fun releaseMustComeFromTheReleaseFolder() {
        // A release whose only variable is the URL; the sha256 is 64 hex characters, the length of
        // a SHA-256 digest.
        fun release(url: String) = """{"release":{"versionCode":2,"versionName":"0.34","minSdk":23,"url":"$url","size":2000,"sha256":"${"a".repeat(64)}"}}"""
        val folder = "https://player.media.example/releases/"
        assertEquals("https://player.media.example/releases/altra-2.apk", parseAppRelease(release("https://player.media.example/releases/altra-2.apk"), folder)?.url)
        // Each URL differs from the folder in one part: scheme, port, path, host, or an added
        // query, and each is refused with IllegalArgumentException.
        listOf("http://player.media.example/releases/altra-2.apk", "https://player.media.example:8443/releases/altra-2.apk", "https://player.media.example/other/altra-2.apk", "https://media.example/releases/altra-2.apk", "https://player.media.example/releases/altra-2.apk?x=1")
            .forEach { url -> assertThrows(IllegalArgumentException::class.java) { parseAppRelease(release(url), folder) } }
        // Without a release object the parser returns null rather than throwing; this call leaves
        // the folder argument at its default.
        assertNull(parseAppRelease("{}"))
    }

    @Test fun playbackPreferencesStoreTheAspectThePlayerReads() {
        rule.activity.setContent { Column { PlaybackPreferencesSettings() } }
        // Fit is selected before any choice has been stored.
        rule.onNodeWithText("Fit").assertIsSelected()
        rule.onNodeWithText("Fill / Zoom").performClick()
        rule.onNodeWithText("Fill / Zoom").assertIsSelected()
        // The choice lands under "aspect" in the "player" preferences, with "Fit" as the fallback
        // when nothing is stored.
        assertEquals("Fill / Zoom", app.getSharedPreferences("player", Context.MODE_PRIVATE).getString("aspect", "Fit"))
    }

    @Test fun settingsOpenPagesAndStorageClearsAfterConfirmation() {
        val opened = mutableListOf<String>()
        // The overview only reports the name of the tapped page to open; the test records it
        // rather than navigating.
        rule.activity.setContent { SettingsOverview(open = { opened += it }) }
        rule.onNodeWithText("Storage").performClick()
        assertEquals(listOf("Storage"), opened)
        val cleared = mutableListOf<Boolean>()
        // 3L shl 20 is 3 × 1,048,576 = 3,145,728 bytes, which the screen shows as 3.0 MB.
        rule.activity.setContent { Column { StorageSettings(3L shl 20 to 0L, "Home IPTV", false, true) { cleared += it } } }
        rule.onNodeWithText("Library data: 3.0 MB").assertExists()
        rule.onNodeWithText("5 GB").performClick()
        // 5L shl 30 is 5 × 1,073,741,824 = 5,368,709,120 bytes, stored as the download limit when
        // "5 GB" is tapped.
        assertEquals(5L shl 30, app.getSharedPreferences("player", Context.MODE_PRIVATE).getLong("download_limit_bytes", 0))
        rule.onNodeWithText("Clear library data").performClick()
        rule.onNodeWithText("Clear library data?").assertExists()
        // The first tap only opens the confirmation, and the callback has not run yet.
        assertEquals(emptyList<Boolean>(), cleared)
        rule.onNodeWithText("Clear library").performClick()
        // Confirming calls the callback once, with true.
        assertEquals(listOf(true), cleared)
    }
}
