/*
 * Renders a screen for adding a playlist source, either Xtream Codes (server URL, username,
 * password) or M3U (playlist URL), with an optional device code, assigned-playlist check and hint
 * on the left. Pressing the continue button validates the form locally, builds a SourceProfile and
 * calls the suspend `connect` in the composition's coroutine scope; a thrown exception becomes the
 * on-screen error. The `connecting` flag and the caller's `remoteBusy` together disable every
 * input and drive the CornerLoading overlay. On TV, focus requesters place focus on the first type
 * button at start, on the check button after a user-started remote check, and on the continue
 * button after a failed connect.
 */
package com.elvolin.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun PlaylistOnboarding(
    tv: Boolean,
    deviceCode: String = "",
    remoteBusy: Boolean = false,
    hint: String = "",
    checkingMessage: String = "Checking assigned playlists…",
    onCheckAssigned: (() -> Unit)? = null,
    connect: suspend (SourceProfile) -> Unit
) {
    // These three values use rememberSaveable, so they survive activity recreation; the state
    // declared with plain remember below resets instead.
    var sourceType by rememberSaveable { mutableStateOf("Xtream Codes") }
    var name by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    // Unlike name and URL, the credentials are not saved and come back empty after recreation.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var connecting by remember { mutableStateOf(false) }
    // An empty string means no message; HintText under the continue button shows it only when it
    // is non-blank.
    var error by remember { mutableStateOf("") }
    val clipboard = LocalClipboardManager.current
    val assignedFocus = remember { FocusRequester() }
    // Set only by pressing the check button, so the effect below refocuses after a check the user
    // started, not after any other change of remoteBusy.
    var checkingAssigned by remember { mutableStateOf(false) }
    // Once the remote check finishes, move focus back to the check button
    LaunchedEffect(remoteBusy) {
        // The effect restarts on every change of remoteBusy and acts only on TV, once remoteBusy
        // has gone false after a user-started check.
        if (!tv || remoteBusy || !checkingAssigned) return@LaunchedEffect
        // Waiting one frame lets the button recompose as enabled before it is asked to take focus;
        // runCatching keeps a failed focus request from throwing out of the effect.
        withFrameNanos { }
        runCatching { assignedFocus.requestFocus() }
        checkingAssigned = false
    }
    val first = remember { FocusRequester() }
    val continueFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    LaunchedEffect(tv) {
        if (!tv) return@LaunchedEffect
        withFrameNanos { }
        // `first` is attached to the Xtream Codes button, so TV users start on the source type
        // choice.
        runCatching { first.requestFocus() }
    }
    IntroDesign {
        // Below 480 dp of height, fonts, field heights and spacing all switch to their smaller
        // values.
        val compact = maxHeight < 480.dp
        Row(
            Modifier.fillMaxSize().padding(start = 28.dp, top = 54.dp, end = 24.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Column(
                Modifier.weight(.48f).fillMaxHeight(),
                verticalArrangement = Arrangement.Center
            ) {
            Text(
                uiText("Your entertainment,\nconnected."), color = Color.White,
                fontSize = if (compact) 24.sp else 32.sp, fontWeight = FontWeight.SemiBold, fontFamily = IntroFont
            )
            if (deviceCode.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(uiText("DEVICE CODE"), color = Color(0xFFA9BCC9), fontSize = 10.sp, fontFamily = IntroFont)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Groups of four joined by dashes, for example "ABCD1234XY" becomes
                    // "ABCD-1234-XY"; the copy button puts this same dashed form on the clipboard.
                    Text(deviceCode.chunked(4).joinToString("-"), fontSize = if (compact) 12.sp else 16.sp, fontFamily = DeviceCodeFont)
                    SymbolButton(R.drawable.ic_copy, "Copy device code", {
                        clipboard.setText(AnnotatedString(deviceCode.chunked(4).joinToString("-")))
                    })
                }
            }
            onCheckAssigned?.let {
                // The label tracks remoteBusy, and the click marks checkingAssigned before
                // invoking the caller's callback so the focus effect knows to run.
                FocusButton(
                    if (remoteBusy) "Checking assigned playlist…" else "Check assigned playlist",
                    { checkingAssigned = true; it() }, Modifier.focusRequester(assignedFocus),
                    enabled = !connecting && !remoteBusy
                )
            }
            if (hint.isNotBlank()) HintText(hint, color = Color(0xFFB9C7D2))
        }
        Column(
            Modifier.weight(.52f).align(Alignment.CenterVertically).imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp)
        ) {
            Text(uiText("Add playlist"), fontSize = if (compact) 20.sp else 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = IntroFont)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching type clears the error but keeps all typed values, so returning to
                // Xtream Codes shows the earlier username and password again.
                listOf("Xtream Codes", "M3U").forEachIndexed { index, type ->
                    FocusButton(type, {
                        sourceType = type
                        error = ""
                    }, if (index == 0) Modifier.focusRequester(first) else Modifier, selected = sourceType == type, enabled = !connecting && !remoteBusy)
                }
            }
            // Each call site keeps its own `focused` state; disabled while connecting or during a
            // remote check, like the buttons.
            @Composable
            fun field(value: String, set: (String) -> Unit, label: String, isPassword: Boolean = false) {
                var focused by remember { mutableStateOf(false) }
                BasicTextField(
                    value, set,
                    Modifier.fillMaxWidth().height(if (compact) 40.dp else 48.dp).onFocusChanged { focused = it.hasFocus }
                        .semantics { contentDescription = label }.background(Color(0x66203349), RoundedCornerShape(5.dp))
                        .border(if (focused) 2.dp else 1.dp, if (focused) Color(0xFF71D7D9) else Color(0xFF526174), RoundedCornerShape(5.dp)),
                    enabled = !connecting && !remoteBusy,
                    textStyle = TextStyle(Color.White, 14.sp, fontFamily = IntroFont), singleLine = true,
                    visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None, cursorBrush = SolidColor(Color(0xFF71D7D9)),
                    decorationBox = { inner ->
                    Row(Modifier.fillMaxSize().padding(start = 10.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) {
                            // The label doubles as a placeholder while the value is empty and as
                            // the field's content description.
                            if (value.isEmpty()) Text(uiText(label), color = Color(0xFFB9C7D2), fontSize = 12.sp)
                            inner()
                        }
                        // All password fields share the one passwordVisible flag, which this
                        // toggle flips.
                        if (isPassword) SymbolButton(
                            if (passwordVisible) R.drawable.ic_visibility_off else R.drawable.ic_visibility,
                            if (passwordVisible) "Hide password" else "Show password",
                            { passwordVisible = !passwordVisible }
                        )
                    }
                }
                )
            }
            // Both source types write the same `url` state; only the label changes with the type.
            field(name, { name = it }, "Playlist name"); field(url, { url = it }, if (sourceType == "M3U") "Playlist URL" else "Server URL")
            if (sourceType == "Xtream Codes") {
                field(
                    username,
                    { username = it },
                    "Username"
                ); field(password, { password = it }, "Password", true)
            }
            FocusButton(if (connecting) "Checking…" else "Validate & continue", {
                val validUrl = runCatching {
                    val uri = URI(url.trim())
                    (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank()
                }.getOrDefault(false)
                // Checks run in order and only the first failing message is shown; a blank name is
                // reported before a bad URL.
                error = when {
                    name.isBlank() -> "Enter a playlist name."
                    !validUrl -> "Enter a valid HTTP or HTTPS URL."
                    sourceType == "Xtream Codes" && (username.isBlank() || password.isBlank()) -> "Enter your username and password."
                    else -> ""
                }
                if (error.isEmpty()) {
                    // Setting this before launching disables the inputs and this button at once,
                    // so a second press cannot start another connect while one is in flight.
                    connecting = true
                    scope.launch {
                        runCatching {
                            // Each new source gets its own id. Username and password are blank for
                            // M3U. The username is trimmed, but the password is sent exactly as typed.
                            val profile = SourceProfile(
                                UUID.randomUUID().toString(), name.trim(), sourceType, url.trim(),
                                if (sourceType == "Xtream Codes") username.trim() else "",
                                if (sourceType == "Xtream Codes") password else ""
                            )
                            // Any exception thrown by `connect` lands in onFailure below;
                            // returning normally leaves the error empty.
                            connect(profile)
                        }.onFailure {
                            // Uses the exception's message, or the fixed text when the message is
                            // null.
                            error = it.message ?: "Playlist validation failed."
                            // The button takes focus only once enabled again, a frame later.
                            connecting = false
                            // Refocusing the continue button happens only on TV, after the frame
                            // in which it becomes enabled.
                            if (tv) { withFrameNanos { }; runCatching { continueFocus.requestFocus() } }
                        }
                        // Runs after both success and failure; on failure the flag is already
                        // false.
                        connecting = false
                    }
                }
            }, Modifier.fillMaxWidth().focusRequester(continueFocus), selected = true, enabled = !connecting && !remoteBusy); if (error.isNotBlank()) HintText(error)
        }
        }
        // The overlay shows while either operation runs, and the remote-check message wins when
        // both are active.
        CornerLoading(connecting || remoteBusy, tv, if (remoteBusy) checkingMessage else "Validating playlist")
    }
}
