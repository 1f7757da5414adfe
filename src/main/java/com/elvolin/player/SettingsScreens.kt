/*
 * Compose settings screens: a grid of section tiles that reports the chosen section through
 * `open`, plus one screen per section for playlists, guide, connection check, playback, storage
 * and about. Most screens take their data and callbacks from the caller and hold no state of their
 * own. The playback and storage screens write choices straight to the "player" SharedPreferences,
 * and storage asks for confirmation before calling its `clear` callback. The About screen keeps
 * its own sub-page state, with licence files nested under the licence list so Back returns one
 * level at a time. Several screens emit sibling composables with no container, so the caller
 * supplies the layout.
 */
package com.elvolin.player

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Shown verbatim on the About screen's privacy page and, unlike most labels, not passed through
 * uiText.
 */
val PrivacyInformation = "ALtra Player · Privacy information\n\nYour playlists, favourites, watch progress, downloaded videos and player preferences are stored on your device. The app connects to your chosen playlist providers to retrieve library information, programme guides, artwork and streams. Those providers receive your connection and account information when used.\n\nActivation uses an installation identifier and installation credential. The ALtra backend stores activation status, validity and last connection time. Playlists assigned through the admin panel are encrypted on the server; their credential payload is removed after the device confirms delivery. A failed assignment may remain until the administrator retries or deletes it.\n\nOnline subtitle searches send the title, language, year and, for episodes, season/episode numbers to the ALtra backend and SubDL. Server-side search and subtitle caches reduce repeated requests. Temporary subtitle diagnostics, when enabled by the administrator, can record bounded search details and response statuses. Ordinary web hosting logs may also record connections.\n\nUpdate checks contact player.vendor.example to retrieve the published release information. The update check does not send your playlist credentials or activation credential. Support opens vendor.example in your browser, where the website's own practices apply.\n\nYou can remove playlists and downloaded videos in the app. To request removal of server-side device records or ask about data, contact support through vendor.example. Uninstalling the app removes its local application data; it does not by itself remove server records."

/**
 * `selected` survives configuration changes and starts at `initialSection`. Only the tile whose
 * title matches it gets the FocusRequester, so on TV the first focus lands on the last chosen
 * section. A click records the title and then calls `open` with the untranslated English name.
 */
@Composable fun SettingsOverview(tv: Boolean = false, initialSection: String = "Playlists", open: (String) -> Unit) {
    val selected = rememberSaveable { mutableStateOf(initialSection) }
    val requester = remember { FocusRequester() }
    // On TV, wait one frame so the tiles exist before moving focus to the selected one
    LaunchedEffect(tv) { if (!tv) return@LaunchedEffect; withFrameNanos { }; runCatching { requester.requestFocus() } }
    // These English names are passed to `open` and used as keys for uiText and playerControlIcon,
    // so renaming one changes what the caller receives.
    val sections = listOf("Playlists", "Guide", "Connection check", "Playback preferences", "Subtitles", "Storage", "Appearance", "Language", "About")
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maxWidth is in dp and `.value.toInt()` truncates, so 599.7dp becomes 599 before the
        // column count is chosen.
        val columns = settingsColumns(maxWidth.value.toInt(), tv)
        Column(Modifier.widthIn(max = 1200.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(if (tv) 12.dp else 8.dp)) {
            // With the nine sections and 4 columns, this gives rows of 4, 4 and 1, and the last
            // row is padded with 3 spacers.
            sections.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(if (tv) 12.dp else 8.dp)) {
                    row.forEach { title ->
                        val focused = remember { mutableStateOf(false) }
                        // Each tile takes an equal weight. The requester moves to whichever tile
                        // matches `selected` on recomposition, and the focus request above sits
                        // inside runCatching for when no tile holds it.
                        val itemModifier = Modifier.weight(1f).height(if (tv) 104.dp else 76.dp).then(if (title == selected.value) Modifier.focusRequester(requester) else Modifier).onFocusChanged { focused.value = it.hasFocus }
                        // Only focus changes the look: a focused tile gets the accent fill, black
                        // text and a 3dp border, and any other tile, including the selected one,
                        // is transparent with no border.
                        OutlinedButton({ selected.value = title; open(title) }, itemModifier, shape = RoundedCornerShape(5.dp), colors = ButtonDefaults.outlinedButtonColors(containerColor = if (focused.value) Color(0xFF15CDCA) else Color.Transparent, contentColor = if (focused.value) Color.Black else MaterialTheme.colorScheme.onSurface), border = if (focused.value) BorderStroke(3.dp, Color(0xFF15CDCA)) else null, contentPadding = PaddingValues(8.dp)) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // The icon appears only when playerControlIcon returns a resource,
                                // and it has no content description.
                                playerControlIcon(title)?.let { Icon(painterResource(it), null, Modifier.size(if (tv) 32.dp else 24.dp)) }
                                Text(uiText(title), fontSize = (if (tv) 16 else 13).sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2)
                            }
                        }
                    }
                    // Fill the last row so tiles keep the same width
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * One row per source, with `active` decided by matching id. When `tv` is true, Edit, Remove and
 * Add are disabled, and the name button's last argument is false both on TV and for disabled
 * sources.
 */
@Composable fun PlaylistScreen(sources: List<SourceProfile>, activeId: String, tv: Boolean, select: (SourceProfile) -> Unit, add: () -> Unit, onEdit: (SourceProfile) -> Unit = {}, onRemove: (SourceProfile) -> Unit = {}) {
    // An empty list shows the notice but still offers Add playlist below it.
    if (sources.isEmpty()) Text(uiText("No playlists"))
    sources.forEach { source ->
        val active = source.id == activeId
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                FocusButton(source.name, { select(source) }, Modifier.fillMaxWidth(), active, source.enabled && !tv)
                // The status checks `enabled` before `active`, so a disabled source shows
                // "Unavailable" even if it is the active one. The type string is shown raw.
                Text("${source.type} · ${if (!source.enabled) "Unavailable" else if (active) "Active" else "Inactive"}", Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodySmall)
            }
            // Edit is offered only for the exact type strings "M3U" and "Xtream Codes".
            FocusButton("Edit", { onEdit(source) }, enabled = !tv && source.type in listOf("M3U", "Xtream Codes"))
            FocusButton("Remove", { onRemove(source) }, enabled = !tv)
        }
    }
    FocusButton("Add playlist", add, enabled = !tv)
}

@Composable fun ConnectionCheckScreen(open: (String) -> Unit) {
    FocusButton("Stream test", { open("Stream test") }, Modifier.fillMaxWidth())
    FocusButton("Stability test", { open("Stability test") }, Modifier.fillMaxWidth())
}

/**
 * The caller owns the switch state, the running flag, the message and the refresh action. The
 * screen only lists enabled sources with their "EPG" entries from `updates` and `errors`.
 */
@Composable fun GuideSettings(enabled: Boolean, setEnabled: (Boolean) -> Unit, sources: List<SourceProfile>, updating: Boolean, message: String, refresh: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text(uiText("EPG Guide"), style = MaterialTheme.typography.titleMedium); Switch(enabled, setEnabled) }
    sources.filter { it.enabled }.forEach { source ->
        Text(source.name, style = MaterialTheme.typography.titleMedium)
        // The value goes to Date(Long), so it is read as epoch milliseconds; a missing key shows
        // the not-updated hint.
        val updated = source.updates["EPG"]
        // Formatted with the device's default locale in short date and time style.
        HintText(if (updated == null) "Full guide has not been updated yet" else "Last full guide update: ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(updated))}")
        source.errors["EPG"]?.let { Text(uiText(it), color = MaterialTheme.colorScheme.error) }
    }
    // Refresh is disabled while the guide is switched off or an update is running, and the label
    // changes during the update.
    FocusButton(if (updating) "Updating guide…" else "Refresh guide", refresh, enabled = enabled && !updating)
    if (message.isNotBlank()) Text(uiText(message))
}

// The default aspect choices, stored by name in "player"/"aspect" and read by the player.
val aspectOptions = listOf("Fit", "Balanced Zoom", "Fill / Zoom", "Stretch")

/**
 * The stored aspect is read once when the screen enters composition, falling back to "Fit". Each
 * tap updates the local state and saves with apply(), an asynchronous write. A stored name outside
 * aspectOptions leaves no button selected.
 */
@Composable fun PlaybackPreferencesSettings() {
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("player", Context.MODE_PRIVATE) }
    val selected = remember { mutableStateOf(preferences.getString("aspect", "Fit") ?: "Fit") }
    Text(uiText("Default aspect ratio"), style = MaterialTheme.typography.titleMedium)
    // The four options in rows of three give rows of 3 and 1.
    aspectOptions.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { row.forEach { aspect -> FocusButton(aspect, { selected.value = aspect; preferences.edit().putString("aspect", aspect).apply() }, selected = selected.value == aspect) } }
    }
}

/**
 * `usage.first` is the library size and `usage.second` the guide cache size, both in bytes.
 * pendingClear is null for no dialog, true for the library dialog and false for the guide cache
 * dialog.
 */
@Composable fun StorageSettings(usage: Pair<Long, Long>, playlist: String, busy: Boolean, canClear: Boolean, clear: (Boolean) -> Unit) {
    val pendingClear = remember { mutableStateOf<Boolean?>(null) }
    val context = LocalContext.current
    val preferences = remember { context.getSharedPreferences("player", Context.MODE_PRIVATE) }
    // A stored 0 means no fixed limit.
    val limit = remember { mutableLongStateOf(preferences.getLong("download_limit_bytes", 0L)) }
    Text(uiText("Download storage limit"))
    // `amount shl 30` multiplies by 2^30, so 5 becomes 5,368,709,120 bytes. A button is selected
    // only on an exact byte match, so a stored value outside these four leaves none selected.
    listOf(0L, 2L, 5L, 10L).chunked(2).forEach { row ->
        // Limits are offered in GB and stored in bytes
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { row.forEach { amount -> val bytes = amount shl 30; FocusButton(if (amount == 0L) "No fixed limit" else "${amount} GB", { limit.longValue = bytes; preferences.edit().putLong("download_limit_bytes", bytes).apply() }, selected = limit.longValue == bytes) } }
    }
    Text(uiText("Library data: ${byteSize(usage.first)}"))
    Text(uiText("Guide cache: ${byteSize(usage.second)}"))
    // Neither clear button clears anything. Each only opens the matching confirmation, and both
    // are blocked while `busy` or when `canClear` is false.
    FocusButton(if (busy) "Please wait…" else "Clear library data", { pendingClear.value = true }, Modifier.fillMaxWidth(), enabled = canClear && !busy)
    FocusButton("Clear guide cache", { pendingClear.value = false }, Modifier.fillMaxWidth(), enabled = canClear && !busy)
    pendingClear.value?.let { clearLibrary ->
        val title = if (clearLibrary) "Clear library data?" else "Clear guide cache?"
        val text = if (clearLibrary) "Clear the saved channels, movies, series and guide for “$playlist”. Refresh each section from Home to load it again. Your playlist, favorites, watch progress and downloads will be kept." else "Clear the saved TV schedules for “$playlist”. Refresh the guide to load them again. If the cache is damaged, schedules for other playlists may also be cleared."
        // Confirm closes the dialog first, then passes true for library data or false for the
        // guide cache to `clear`.
        RemoteConfirm(title, text, if (clearLibrary) "Clear library" else "Clear guide", confirm = { pendingClear.value = null; clear(clearLibrary) }, dismiss = { pendingClear.value = null })
    }
}

/**
 * An empty subPage shows the main About list. Any other value is a page title or an asset file
 * name.
 */
@Composable fun AboutScreen(updates: AppUpdates) {
    val context = LocalContext.current; val scope = rememberCoroutineScope(); val subPage = remember { mutableStateOf("") }
    if (subPage.value.isNotBlank()) {
        // The raw key is used as the heading, so licence pages are titled with their file name.
        Text(subPage.value, style = MaterialTheme.typography.titleLarge)
        when (subPage.value) {
            "What’s new" -> Text(updates.release?.notes?.ifBlank { null } ?: "No release notes are available yet.")
            "Privacy policy" -> Text(PrivacyInformation)
            "Open-source licences" -> { Text(uiText("ALtra Player uses AndroidX / Media3, Kotlin, Coil, Gson, ZXing and Google Material icons (Apache 2.0); Manrope and IBM Plex Mono fonts (SIL Open Font License)."))
                    // Each button stores an asset file name, which falls through to the asset
                    // branch below and is read once per name.
                    listOf("Third-party notices" to "third-party-notices.txt", "Gson additional notices" to "gson-additional-notices.txt", "Apache License 2.0" to "material-icons-LICENSE.txt", "Manrope font licence" to "manrope-LICENSE.txt", "IBM Plex Mono licence" to "plex-mono-LICENSE.txt").forEach { (label, file) -> FocusButton(label, { subPage.value = file }) } }
            // Any other page is a licence file shipped in the assets
            else -> { val text = remember(subPage.value) { context.assets.open(subPage.value).bufferedReader().use { it.readText() } }; Text(text) }
        }
        // Licence files go back to the licence list, other pages to the overview
        FocusButton("Back", { subPage.value = if (subPage.value.endsWith(".txt")) "Open-source licences" else "" })
        // Composed only while a sub-page is open, so on the main About list the back press goes to
        // outer handlers. It follows the same ".txt" rule as the Back button.
        BackHandler { subPage.value = if (subPage.value.endsWith(".txt")) "Open-source licences" else "" }
    } else {
        // Shows the installed version name with the value from appBuild.
        SmallBrand(); Text("Version ${updates.installed.versionName} (${appBuild(updates.installed)})")
        // The check runs in this composition's scope and is cancelled if the screen leaves
        // composition. It is disabled while a check or a download is running.
        FocusButton(if (updates.busy) "Checking for updates…" else "Check for updates", { scope.launch { checkForUpdates(updates) } }, enabled = !updates.busy && !updates.downloading, requestInitialFocus = true)
        if (updates.message.isNotBlank()) HintText(updates.message)
        // Tapping sets the shared `details` flag on `updates` rather than opening a sub-page here.
        if (updates.available) FocusButton("Update available · ${updates.release!!.versionName}", { updates.details = true })
        FocusButton("What’s new", { subPage.value = "What’s new" })
        FocusButton("Support · vendor.example", { openSupport(context) })
        FocusButton("Privacy policy", { subPage.value = "Privacy policy" })
        FocusButton("Open-source licences", { subPage.value = "Open-source licences" })
    }
}
