package com.elvolin.player

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches the app from the launcher intent, as Android does, presses
 * the texts given in -Dpress (separated by |), and prints what the screen shows after each step,
 * with a PNG of the last screen in app/target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        DeviceKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            show("started")
            System.getProperty("press").orEmpty().split('|').filter { it.isNotBlank() }.forEach { text ->
                rule.onNodeWithText(text).performClick()
                settle()
                show("after pressing \"$text\"")
            }
            val png = File("target/screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screen picture: ${png.absolutePath}")
        }
    }

    // Waits until the screen has stayed the same for 1.5 s (a check against a server may take a while), at most 20 s.
    private fun settle() {
        var last = emptyList<String>(); var same = 0; val end = System.currentTimeMillis() + 20_000
        while (same < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(500)
            rule.waitForIdle()
            val now = lines()
            same = if (now == last) same + 1 else 0
            last = now
        }
    }

    private fun show(step: String) {
        println("== screen $step ==")
        lines().forEach { println("  $it") }
    }

    private fun lines() = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().mapNotNull { node ->
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val clickable = node.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) != null
        texts ?: description?.let { "[$it]" } ?: if (clickable) "(button)" else null
    }
}
