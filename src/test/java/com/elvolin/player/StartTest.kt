/*
 * Three checks of the activation gate, each on a fresh MainActivity launched by the rule. The
 * first walks from the launcher intent through the layout choice to the gate. The second asks a
 * licence server started on a free local port, expects a refusal, and confirms the activation
 * screen shows it and stays closed. The third feeds a lease with a wrong signature both to
 * verifyActivation and, through the shared preferences, to ActivationClient.cached().
 */
package com.elvolin.player

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The rule launches MainActivity before each test, so the layout choice is already on screen
     * when the first test begins.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * install() adds the provider only if none named AndroidKeyStore is present, so this runs
     * before every test without stacking duplicates.
     */
    @Before fun deviceKeyStore() = DeviceKeyStore.install()

    @Test fun launcherStartsAtLayoutChoiceThenStopsAtActivation() {
        // The !! makes the test fail at once if no launcher activity is declared for the package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        rule.onNodeWithText("Choose your layout").assertExists()
        rule.onNodeWithText("Phone / Tablet").performClick()
        // assertExists throws until the text appears, so runCatching turns it into a condition
        // that can be polled for up to 20 s.
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithText("Activate your player").assertExists() }.isSuccess }
        // Choosing Phone / Tablet is expected to store "Phone" under "mode" in the "display"
        // preferences, the same key the TV tests write as "TV".
        assertEquals("Phone", app.getSharedPreferences("display", Context.MODE_PRIVATE).getString("mode", null))
        rule.onNodeWithText("●  Awaiting activation").assertExists()
    }

    @Test fun checkActivationShowsRefusalAndStaysBehindGate() {
        // Port 0 lets the system choose a free port, and the client's address is built from
        // whichever port was bound.
        val server = LicenceServer.start(0)
        try {
            val client = ActivationClient(app, "http://127.0.0.1:${server.address.port}/v1/activation/check")
            // The refusal reaches the caller as an IllegalStateException whose message is exactly
            // LicenceServer.REFUSAL.
            assertEquals(LicenceServer.REFUSAL, assertThrows(IllegalStateException::class.java) { client.check() }.message)
            val state = ActivationState(client, client.cached())
            rule.activity.setContent { ActivationScreen(state) }
            rule.onNodeWithText("Check activation").performClick()
            // The check runs after the click without blocking it, so the test waits for
            // state.error to fill before reading the screen.
            rule.waitUntil(10_000) { state.error.isNotEmpty() }
            rule.onNodeWithText("Activation could not be verified. Check your internet connection or contact support, then retry.").assertExists()
            assertNull(state.lease)
            assertEquals(false, state.allowed)
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0)
        }
    }

    @Test fun tamperedLeaseIsRefused() {
        val envelope = """{"payload":"eyJzdGF0dXMiOiJhY3RpdmUifQ","signature":"AAAA"}"""
        assertThrows(IllegalArgumentException::class.java) { verifyActivation(envelope, "device") }
        val client = ActivationClient(app)
        // commit() writes at once, so the cached() call below reads this envelope; it gives null
        // rather than the exception that verifyActivation throws.
        app.getSharedPreferences("activation", Context.MODE_PRIVATE).edit().putString("lease", envelope).commit()
        assertNull(client.cached())
    }
}
