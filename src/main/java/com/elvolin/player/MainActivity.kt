package com.elvolin.player

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.MutableState
import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val Indigo = Color(0xFF3E54D3)
internal val Blue = Color(0xFF4F80E2)
private val Turquoise = Color(0xFF15CDCA)
internal val Mint = Color(0xFF4FE0B6)

fun playbackTime(positionMs: Long): String {
    // Minutes are never wrapped into hours, so 3,725,000 ms gives "62:05".
    return "%d:%02d".format(positionMs / 60000, positionMs / 1000 % 60)
}

@Composable
internal fun SmallBrand() {
    Column {
        Text(
            uiText("ALtra"),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            uiText("P L A Y E R"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}

// Outlined button that fills and outlines itself in turquoise while it holds focus.
@Composable
fun FocusButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    fill: Boolean = false,
    visibleOutline: Boolean = false,
    iconOnEnd: Boolean = false,
    favorite: Boolean = false,
    requestInitialFocus: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    val initialFocus = remember { FocusRequester() }
    if (requestInitialFocus) LaunchedEffect(Unit) { withFrameNanos {}; runCatching { initialFocus.requestFocus() } }
    val colors = ButtonDefaults.outlinedButtonColors(
        containerColor = when {
            // Focus outranks selected, so a focused selected button shows turquoise rather than
            // indigo.
            focused -> Turquoise
            selected -> Indigo
            else -> Color.Transparent
        },
    )
    val shape = RoundedCornerShape(5.dp)
    val border = when {
        focused -> BorderStroke(3.dp, Turquoise)
        // Unfocused buttons show no border unless visibleOutline is set.
        !visibleOutline -> null
        else -> BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    }
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        colors = colors,
        border = border,
        shape = shape,
        modifier = modifier
            .heightIn(min = controlHeight())
            .then(if (requestInitialFocus) Modifier.focusRequester(initialFocus) else Modifier)
            .semantics { this.selected = selected }
            .onFocusChanged { focused = it.hasFocus }
            .focusProperties { canFocus = enabled },
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // Follows the same priority as the container: black on turquoise, white on indigo,
        // otherwise the theme colour.
        val contentColor = if (focused) Color.Black else if (selected) Color.White else MaterialTheme.colorScheme.onSurface
        // A favorite shows the favorite mark in place of the label's own icon.
        val icon = if (favorite) R.drawable.ic_favorite_border else playerControlIcon(label)
        val iconSize = if (tvLayout()) 24.dp else 20.dp
        if (!iconOnEnd) icon?.let {
            Icon(painter = painterResource(it), contentDescription = null, modifier = Modifier.size(iconSize), tint = contentColor)
            Spacer(Modifier.width(6.dp))
        }
        Text(
            uiText(label),
            color = contentColor.copy(alpha = if (enabled) 1f else 0.38f),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The trailing weighted spacer pushes the icon and label to the start of a wide button.
        if (fill) Spacer(Modifier.weight(1f))
        if (iconOnEnd) icon?.let {
            Spacer(Modifier.width(6.dp))
            Icon(painter = painterResource(it), contentDescription = if (favorite) uiText("Favorites") else null, modifier = Modifier.size(iconSize), tint = if (favorite) Color(0xFFE84A6F) else contentColor)
        }
    }
}

// Icon button in a 48 dp slot; the description is shown beside the icon as well as read out.
@Composable
fun SymbolButton(@DrawableRes icon: Int, description: String, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val label = uiText(description)
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp).onFocusChanged { focused = it.hasFocus },
        colors = ButtonDefaults.outlinedButtonColors(containerColor = if (focused) Turquoise else Color.Transparent),
        border = if (focused) BorderStroke(3.dp, Turquoise) else null,
        shape = RoundedCornerShape(5.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    ) {
        val contentColor = if (focused) Color.Black else MaterialTheme.colorScheme.onSurface
        Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp), tint = contentColor)
        Spacer(Modifier.width(4.dp))
        Text(label, color = contentColor, fontSize = 11.sp, maxLines = 1)
    }
}

@Composable
internal fun Welcome(tv: Boolean, onPick: (String) -> Unit) {
    val firstOption = remember { FocusRequester() }
    // Waits one frame so the requester is attached to the first button before focus is requested.
    // runCatching keeps a focus request that fails from crashing the screen.
    LaunchedEffect(Unit) { withFrameNanos {}; runCatching { firstOption.requestFocus() } }
    val firstOptionName = if (tv) "TV" else "Phone"
    val secondOptionName = if (tv) "Phone" else "TV"
    IntroDesign {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxWidth(if (maxWidth >= 700.dp) 0.49f else 0.59f)
                .padding(end = 24.dp, start = 8.dp),
        ) {
            Text(
                uiText("Choose your layout"),
                color = Color.White,
                fontFamily = IntroFont,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The current device's layout comes first, gets initial focus and is marked as recommended.
            listOf(firstOptionName, secondOptionName).forEachIndexed { index, name ->
                val visibleName = if (name == "TV") "TV" else "Phone / Tablet"
                // Only the first option carries the requester, so it alone gets initial focus.
                FocusButton(visibleName, { onPick(name) }, Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(firstOption) else Modifier), fill = true, visibleOutline = false)
                if (index == 0) Text(uiText("Recommended"), color = Color(0xFFA9C5CD), fontFamily = IntroFont, fontSize = 10.sp)
            }
        }
    }
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppRoot(this) }
    }

    // Plain accessors of the root's state, called by the effect bodies in other files.
    companion object {
        internal fun isLibraryReady(libraryReady: LibrarySession): Boolean = libraryReady.ready
        internal fun isForeground(foreground: MutableState<Boolean>): Boolean = foreground.value
        internal fun library(library: LibrarySession): LibraryState = library.library
        internal fun isEpgEnabled(epgEnabled: MutableState<Boolean>): Boolean = epgEnabled.value
        internal fun liveViewing(liveViewing: MutableState<LibraryItem?>): LibraryItem? = liveViewing.value
        internal fun setGuideMessage(guideMessage: MutableState<String>, value: String) { guideMessage.value = value }
        internal fun setSectionError(sectionError: MutableState<String>, value: String) { sectionError.value = value }
        internal fun setSectionBusy(sectionBusy: MutableState<Boolean>, value: Boolean) { sectionBusy.value = value }
    }
}

// The gates in order: a layout must be chosen, then activation must allow the player.
@Composable
private fun AppRoot(activity: MainActivity) {
    val display = remember { activity.getSharedPreferences("display", Context.MODE_PRIVATE) }
    val mode = remember { mutableStateOf(display.getString("mode", null)) }
    LaunchedEffect(mode.value) { syncRequestedOrientation(activity, mode) }
    val tvLeanback = remember { activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            if (mode.value == null) {
                Welcome(tvLeanback) { display.edit().putString("mode", it).apply(); mode.value = it }
                return@Surface
            }
            val activation = rememberActivation()
            when {
                activation.initializing -> LoadingPage("Starting ALtra Player…", visible = true)
                !activation.allowed -> ActivationScreen(activation)
                else -> PlayerRoot(activity, activation, tvLeanback)
            }
        }
    }
}

// Everything behind the activation gate.
@Composable
internal fun PlayerRoot(activity: MainActivity, activation: ActivationState, tvLeanback: Boolean) {
}
