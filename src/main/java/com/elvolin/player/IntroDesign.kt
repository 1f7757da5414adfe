/*
 * Wraps intro screens in a dark Material 3 theme and a full-screen stack of layers. IntroDesign
 * sets the colors and two text styles. It fills the box with a cropped background image and draws
 * a fixed title in the top-left corner. It calls the caller's content last, so the content paints
 * above both; the content runs in BoxWithConstraintsScope and can read the screen's size
 * constraints.
 */
package com.elvolin.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Two weights of one family: text that asks for FontWeight.Medium gets the medium file, and
 * SemiBold gets the semibold file.
 */
val IntroFont = FontFamily(
    Font(R.font.manrope_medium, FontWeight.Medium),
    Font(R.font.manrope_semibold, FontWeight.SemiBold)
)

/**
 * A single font file with no weight given, kept separate from the intro family.
 */
val DeviceCodeFont = FontFamily(
    Font(R.font.plex_mono)
)

@Composable
fun IntroDesign(content: @Composable BoxWithConstraintsScope.() -> Unit) {
    val colorScheme = darkColorScheme(
        primary = Color(0xFF71D7D9),
        surface = Color(0xFF152637),
        onSurface = Color(0xFFF0F3F6)
    )
    // Only bodyLarge and labelLarge are set; every other text style keeps its Material default.
    val typography = Typography(
        bodyLarge = TextStyle(fontFamily = IntroFont, fontSize = 16.sp),
        labelLarge = TextStyle(fontFamily = IntroFont, fontSize = 14.sp)
    )

    MaterialTheme(colorScheme = colorScheme, typography = typography) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Crop scales the image to cover the whole box, keeps its aspect ratio and clips
            // whatever overflows.
            Image(
                painter = painterResource(R.drawable.activation_background),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            Text(
                "ALtra",
                modifier = Modifier.padding(start = 28.dp, top = 20.dp),
                color = Color(0xFFF0F3F6),
                fontFamily = IntroFont,
                fontWeight = FontWeight.Medium,
                fontSize = 28.sp
            )
            content()
        }
    }
}
