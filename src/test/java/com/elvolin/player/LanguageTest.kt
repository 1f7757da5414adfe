/*
 * Switches the app language from the settings screen and checks both the composed text and
 * localizedText. French translates plain texts and texts with arguments, and leaves unknown text
 * unchanged. Choosing the system language stores an empty language and brings English back.
 */
package com.elvolin.player

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before fun deviceKeyStore() = DeviceKeyStore.install()

    /**
     * Polls for up to five seconds until the text is in the semantics tree.
     */
    private fun shows(text: String) = rule.waitUntil(5_000) { runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess }

    @Test fun frenchTranslatesTextsAndArgumentsThenSystemDefaultRestoresEnglish() {
        rule.activity.setContent { Column { LanguageSettings() } }
        rule.onNodeWithText("Français").performClick()
        shows("Choisissez votre affichage")
        val french = languageContext(rule.activity)
        assertEquals("Films", localizedText(french, "Movies"))
        assertEquals("Chargement : Films…", localizedText(french, "Loading Movies…"))
        // Text with no translation, such as a channel name, comes back unchanged.
        assertEquals("TF1 HD", localizedText(french, "TF1 HD"))
        rule.activity.setContent { Column { LanguageSettings() } }
        rule.onNodeWithText("Langue du système").performClick()
        shows("Choose your layout")
        // The system choice is stored as an empty string; a missing key would read back as null
        // here.
        assertEquals("", app.getSharedPreferences("display", Context.MODE_PRIVATE).getString("language", null))
        assertEquals("Loading Movies…", localizedText(languageContext(rule.activity), "Loading Movies…"))
    }
}
