/*
 * Compose screens for adding, editing and managing playlist sources. SourceSetup keeps its form
 * state keyed to the edited profile's id and checks the input locally. It then builds a
 * SourceProfile and runs the suspend connect callback on the IO dispatcher, reporting progress
 * through busyChanged. SourceManager shows each source as a card with its diagnostics and hide,
 * refresh, guide and remove actions, and removal asks for confirmation first. One refreshingId
 * disables the hide, refresh, guide and remove buttons on all cards while any refresh or guide
 * load runs.
 */
package com.elvolin.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URI
import java.util.UUID

/**
 * A null profile means a new entry; sources is searched only to reuse an existing id for a
 * matching entry.
 */
@Composable fun SourceSetup(sources: List<SourceProfile>, profile: SourceProfile? = null, busyChanged: (Boolean) -> Unit = {}, connect: suspend (SourceProfile) -> Unit) {
    // Keying state on profile?.id resets the fields when a different profile is edited. Username
    // and password use remember, not rememberSaveable, so they are not restored from saved state.
    // The DisposableEffect reports false on disposal, so the caller is not left busy if the screen
    // leaves during a check.
    var type by rememberSaveable(profile?.id) { mutableStateOf(profile?.type ?: "M3U") }; var name by rememberSaveable(profile?.id) { mutableStateOf(profile?.name ?: "") }; var url by rememberSaveable(profile?.id) { mutableStateOf(profile?.url ?: "") }; var user by remember(profile?.id) { mutableStateOf(profile?.username ?: "") }; var password by remember(profile?.id) { mutableStateOf(profile?.password ?: "") }; var epgUrl by rememberSaveable(profile?.id) { mutableStateOf(profile?.epgUrl ?: "") }; var fallback by rememberSaveable(profile?.id) { mutableStateOf(profile?.fallback ?: "Live TV") }; var busy by remember { mutableStateOf(false) }; var error by remember { mutableStateOf("") }; val sourceSetupScope = rememberCoroutineScope(); LaunchedEffect(busy) { busyChanged(busy) }; DisposableEffect(Unit) { onDispose { busyChanged(false) } }
    // Switching type keeps every typed field; only the saved profile drops the username and
    // password for M3U.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf("M3U", "Xtream Codes").forEach { option -> FocusButton(option, onClick = { type = option }, selected = type == option, enabled = !busy) } }
    OutlinedTextField(name, { name = it }, label = { Text(uiText("Name")) }, modifier = Modifier.fillMaxWidth(), enabled = !busy, singleLine = true)
    OutlinedTextField(url, { url = it }, label = { Text(uiText(if (type == "M3U") "Playlist URL" else "Server URL")) }, modifier = Modifier.fillMaxWidth(), enabled = !busy, singleLine = true)
    if (type == "Xtream Codes") Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { OutlinedTextField(user, { user = it }, label = { Text(uiText("Username")) }, modifier = Modifier.weight(1f), enabled = !busy, singleLine = true); OutlinedTextField(password, { password = it }, label = { Text(uiText("Password")) }, modifier = Modifier.weight(1f), visualTransformation = PasswordVisualTransformation(), enabled = !busy, singleLine = true) }
    OutlinedTextField(epgUrl, { epgUrl = it }, label = { Text(uiText("EPG address, optional")) }, modifier = Modifier.fillMaxWidth(), enabled = !busy, singleLine = true)
    // The fallback choice is shown only for M3U, but it is saved for both types.
    if (type == "M3U") Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf("Live TV", "Movies", "Series").forEach { option -> FocusButton(option, onClick = { fallback = option }, selected = fallback == option, enabled = !busy) } }
    FocusButton(if (busy) "Checking…" else "Validate and save", onClick = {
        val validPlaylist = runCatching { val uri = URI(url.trim()); (uri.scheme in listOf("http", "https")) && !uri.host.isNullOrBlank() }.getOrDefault(false)
        val validEpg = epgUrl.isBlank() || runCatching { val uri = URI(epgUrl.trim()); (uri.scheme in listOf("http", "https")) && !uri.host.isNullOrBlank() }.getOrDefault(false)
        error = when {
            // Only the first failing check is reported, in the order name, playlist, guide, then
            // credentials.
            name.isBlank() -> "Enter a source name."
            !validPlaylist -> "Enter a valid HTTP or HTTPS playlist URL."
            !validEpg -> "Enter a valid HTTP or HTTPS guide URL."
            type == "Xtream Codes" && (user.isBlank() || password.isBlank()) -> "Enter the account username and password."
            else -> ""
        }
        if (error.isBlank()) {
            val storedUser = if (type == "Xtream Codes") user else ""
            // A new entry with the same type, trimmed URL and untrimmed username (blank for M3U) as
            // an existing source reuses that source's id instead of adding a duplicate.
            val editingProfile = profile ?: sources.firstOrNull { it.type == type && it.url == url.trim() && it.username == storedUser }
            // Name, URL and guide address are trimmed but the password is stored exactly as typed.
            val saved = SourceProfile(
                editingProfile?.id ?: UUID.randomUUID().toString(),
                name.trim(),
                type,
                url.trim(),
                storedUser,
                if (type == "Xtream Codes") password else "",
                fallback,
                epgUrl.trim()
            )
            // Setting busy before launching disables the button at once, so a second tap cannot
            // start another check.
            busy = true;
            sourceSetupScope.launch {
                // Only an Exception goes through updateFailure; any other Throwable, or a blank
                // result, becomes the generic text. Messages are cut to 180 characters. On
                // success, error stays blank.
                runCatching { withContext(Dispatchers.IO) { connect(saved) } }.onFailure { error = (it as? Exception)?.let(::updateFailure).orEmpty().take(180).ifBlank { "The source could not be checked." } }
                // This runs after success and failure alike, so the form is always re-enabled once
                // connect returns or throws.
                busy = false
            }
        }
    }, enabled = !busy)
    if (error.isNotBlank()) HintText(error, color = MaterialTheme.colorScheme.error)
}

@Composable fun SourceManager(sources: List<SourceProfile>, toggle: (SourceProfile) -> Unit, remove: (SourceProfile) -> Unit, refresh: suspend (SourceProfile) -> Unit, guide: suspend (SourceProfile) -> Unit, add: () -> Unit, epgEnabled: Boolean = true) {
    // An empty refreshingId means idle. message is shared by all cards, so it shows only the
    // latest action's result.
    val scope = rememberCoroutineScope(); val clipboard = LocalClipboardManager.current; var removeTarget by remember { mutableStateOf<SourceProfile?>(null) }; var refreshingId by remember { mutableStateOf("") }; var message by remember { mutableStateOf("") }
    FocusButton("Add source", add)
    if (sources.isEmpty()) Text(uiText("No sources added yet."))
    sources.forEach { source ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(source.name, style = MaterialTheme.typography.titleLarge); Text("${source.type} · ${if (source.enabled) "Visible" else "Hidden"}")
                // When the guide is turned off, EPG errors are hidden both on screen and in the
                // copied details; other areas stay.
                val diagnostics = source.errors.filterKeys { epgEnabled || it != "EPG" }
                diagnostics.forEach { (area, text) -> Text("$area: ${safeDiagnostic(text)}", color = MaterialTheme.colorScheme.error) }
                // The copied text passes each value through safeDiagnostic, as on screen, and puts
                // each area on its own line under a fixed header.
                if (diagnostics.isNotEmpty()) FocusButton("Copy error details", { clipboard.setText(AnnotatedString("ALtra Player 0.11\n" + diagnostics.entries.joinToString("\n") { "${it.key}: ${safeDiagnostic(it.value)}" })); message = "Error details copied. Credentials and addresses are hidden." })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    FocusButton(if (source.enabled) "Hide" else "Show", { toggle(source) }, enabled = refreshingId.isEmpty())
                    // Imported sources cannot be refreshed. The failure text falls back to "source
                    // unavailable" when the exception has no message, and refreshingId is cleared
                    // on both success and failure.
                    FocusButton("Refresh all", { refreshingId = source.id; message = "Refreshing ${source.name}…"; scope.launch { runCatching { withContext(Dispatchers.IO) { refresh(source) } }.onSuccess { message = "Source refreshed." }.onFailure { message = "Refresh failed: ${it.message ?: "source unavailable"}" }; refreshingId = "" } }, enabled = refreshingId.isEmpty() && source.type != "Imported")
                    // Guide reload needs the guide feature on, no work running, and either an
                    // explicit guide address or an Xtream Codes source.
                    FocusButton("Refresh guide", { refreshingId = source.id; message = "Loading guide…"; scope.launch { runCatching { withContext(Dispatchers.IO) { guide(source) } }.onSuccess { message = "Guide refreshed." }.onFailure { message = "Guide could not be loaded: ${it.message ?: "unavailable"}" }; refreshingId = "" } }, enabled = epgEnabled && refreshingId.isEmpty() && (source.epgUrl.isNotBlank() || source.type == "Xtream Codes"))
                    FocusButton("Remove", { removeTarget = source }, enabled = refreshingId.isEmpty())
                }
            }
        }
    }
    if (message.isNotBlank()) Text(message)
    // The dialog stays open while removeTarget is set. Confirming calls remove and closes it,
    // while dismissing or "Keep" closes it without removing.
    removeTarget?.let { selected -> AlertDialog(onDismissRequest = { removeTarget = null }, title = { Text("Remove ${selected.name}?") }, text = { Text(uiText("This source will be removed from the app.")) }, confirmButton = { TextButton(onClick = { remove(selected); removeTarget = null }) { Text(uiText("Remove")) } }, dismissButton = { TextButton(onClick = { removeTarget = null }) { Text(uiText("Keep")) } }) }
}
