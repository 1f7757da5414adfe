/*
 * Compose screens for subtitles in a media3 player: restoring an item's saved subtitle, searching
 * an online subtitle service, downloading and installing a chosen file, and changing automatic
 * mode, size, position and timing. rememberSubtitlePlayback builds one SubtitlePlayback per item
 * id, loads its saved selection and cues on the IO dispatcher, and sets restored only after both
 * are assigned. OnlineSubtitleOptions waits on that flag before it auto-searches or moves focus,
 * and runs every search and download through one busy-guarded launcher, so a second request made
 * during one is dropped. installOnlineSubtitle writes the new selection and cues into the same
 * shared playback object and disables the player's own text tracks. SubtitleSettings saves its
 * choices to the "player" preferences and also writes position and timing into the playback
 * selection when one is passed.
 */
package com.elvolin.player

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException

/** Creates the subtitle state for [item] and restores its saved subtitle once. */
@Composable
fun rememberSubtitlePlayback(item: LibraryItem, seriesTitle: String): SubtitlePlayback {
        val context = LocalContext.current
        // Keyed on item.id, so switching to another item builds a fresh SubtitlePlayback, while
        // recompositions for the same item reuse it.
        val playback = remember(item.id) {
                SubtitlePlayback(
                        SubtitleStore(context.applicationContext),
                        item.id,
                        SubtitleQuery.from(item, seriesTitle),
                )
        }
        // Runs once per playback object: the saved selection is read first, and the cues are then
        // loaded for it, both off the main thread.
        LaunchedEffect(playback) {
                val value = withContext(Dispatchers.IO) { playback.store.selection(item.id) }
                val cues = withContext(Dispatchers.IO) { loadSubtitleCues(value, playback) }
                // With the "subtitle_auto" preference off (the default is on), the restored
                // selection is applied as disabled with track "off", whatever it held when saved.
                playback.selection =
                        if (!context.getSharedPreferences("player", Context.MODE_PRIVATE).getBoolean("subtitle_auto", true)) {
                                value.copy(enabled = false, track = "off")
                        } else {
                                value
                        }
                // A failed load leaves an empty cue list rather than stale cues from another item.
                playback.cues = cues.getOrDefault(emptyList())
                if (cues.isFailure) {
                        // Only a broken external file is sent back to "auto"; any other track
                        // value is kept, and file and label are cleared so the UI no longer offers
                        // the missing file.
                        val track = if (playback.selection.track == "external") "auto" else playback.selection.track
                        playback.update(playback.selection.copy(file = "", label = "", enabled = false, track = track))
                        playback.message = "Saved subtitle could not be opened. Search online again."
                }
                // Set last so that anything keyed on restored, such as the auto-search in
                // OnlineSubtitleOptions, sees the final selection and cues.
                playback.restored = true
        }
        return playback
}

/**
 * Shows one of four states: an edit form for the search query, a loading row, a picker for a
 * download that held several files, or the search results with the saved subtitle and a search
 * button.
 */
@Composable
fun OnlineSubtitleOptions(subtitle: SubtitlePlayback, player: Player) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Uses the "subtitles" preferences file, separate from the "player" file read by the other
        // functions here.
        val preferences = remember {
                context.getSharedPreferences("subtitles", Context.MODE_PRIVATE)
        }
        var busy by remember(subtitle.itemId) { mutableStateOf(false) }
        // The starting query comes from the item, with the language replaced by the last language
        // searched ("EN" if none is saved).
        var query by remember(subtitle.itemId) {
                mutableStateOf(
                        subtitle.initialQuery.copy(language = preferences.getString("language", "EN") ?: "EN")
                )
        }
        // Edited copy of the query; only applied when a search is started.
        var draft by remember(subtitle.itemId) { mutableStateOf(query) }
        // While true, the edit form replaces the rest of the panel.
        var editing by remember(subtitle.itemId) { mutableStateOf(false) }
        var results by remember(subtitle.itemId) { mutableStateOf<List<OnlineSubtitle>>(emptyList()) }
        // Holds the files of a download that returned more than one; a non-empty list switches the
        // panel to the file picker.
        var files by remember(subtitle.itemId) { mutableStateOf<List<SubtitleFile>>(emptyList()) }
        // A counter whose only job is to be bumped: each change reruns the focus effect below, so
        // focus is placed again after the layout changes.
        var focusVersion by remember { mutableIntStateOf(0) }
        val resultFocus = remember { FocusRequester() }
        val editingFocus = remember { FocusRequester() }
        val tvLayout = tvLayout()
        val keyboard = LocalSoftwareKeyboardController.current
        // Back is taken over only while the edit form or the file picker is open; otherwise the
        // system handles it.
        val hardwareBack = editing || files.isNotEmpty()

        // Ignores new requests while one is running, clears the previous message, and always
        // resets busy and bumps focus when done. Cancellation is rethrown so the coroutine still
        // ends normally; lookup and timeout failures get a connection hint, and other errors show
        // their own message cut to 220 characters.
        fun work(block: suspend () -> Unit) {
                if (busy) return
                busy = true
                subtitle.message = ""
                scope.launch {
                        try {
                                block()
                        } catch (error: CancellationException) {
                                throw error
                        } catch (error: Exception) {
                                subtitle.message =
                                        if (error is UnknownHostException || error is SocketTimeoutException) {
                                                "Subtitle service could not be reached. Check your connection."
                                        } else {
                                                error.message?.take(220) ?: "Subtitle could not be opened."
                                        }
                        } finally {
                                busy = false
                                focusVersion++
                        }
                }
        }

        // Lists and the edit form are cleared before the work starts, so the loading row shows at
        // once instead of old results.
        fun search(refresh: Boolean) {
                keyboard?.hide()
                files = emptyList()
                results = emptyList()
                editing = false
                work {
                        // The language is normalised inside the work before it is saved and sent,
                        // e.g. " en " becomes "EN".
                        query = query.copy(language = query.language.trim().uppercase(Locale.ROOT))
                        preferences.edit().putString("language", query.language).apply()
                        results = withContext(Dispatchers.IO) {
                                subtitle.store.search(query, refresh)
                        }
                        // An empty result keeps the results state and shows this hint with the
                        // edit button.
                        if (results.isEmpty()) {
                                subtitle.message = "No matches. Try editing the title, year or episode."
                        }
                }
        }

        // Back in the edit form behaves like Cancel; back in the file picker returns to the
        // results list.
        BackHandler(hardwareBack) {
                if (editing) {
                        cancelEdit(keyboard, { editing = false }, { focusVersion++ })
                } else {
                        files = emptyList()
                        focusVersion++
                }
        }

        // Reruns when restored turns true: with no saved file, a cached search (refresh false)
        // starts automatically; with one, focus is just placed on the panel.
        LaunchedEffect(subtitle.restored) {
                if (subtitle.restored && subtitle.selection.file.isBlank()) {
                        search(false)
                } else if (subtitle.restored) {
                        focusVersion++
                }
        }
        // Only acts on a TV layout and when nothing is loading. Waiting one frame lets the newly
        // composed target attach its FocusRequester before requestFocus is called.
        LaunchedEffect(focusVersion, editing, tvLayout) {
                if (tvLayout && !busy && subtitle.restored) {
                        withFrameNanos {}
                        if (editing) editingFocus.requestFocus() else resultFocus.requestFocus()
                }
        }

        if (editing) {
                Text(uiText("Edit search"), style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                        value = draft.title,
                        onValueChange = { draft = draft.copy(title = it) },
                        modifier = Modifier.fillMaxWidth().focusRequester(editingFocus),
                        label = { Text("Title") },
                        singleLine = true,
                )
                // Language input is capped at three characters; Search stays disabled until it is
                // two or three letters.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                                value = draft.language,
                                onValueChange = { draft = draft.copy(language = it.take(3)) },
                                modifier = Modifier.weight(1f),
                                label = { Text("Language") },
                                singleLine = true,
                        )
                        // Non-digits are dropped and the year is capped at four digits, e.g.
                        // "20a245" becomes "2024".
                        OutlinedTextField(
                                value = draft.year,
                                onValueChange = { draft = draft.copy(year = it.filter(Char::isDigit).take(4)) },
                                modifier = Modifier.weight(1f),
                                label = { Text("Year") },
                                singleLine = true,
                        )
                }
                // Season and episode fields appear only for queries of type "tv".
                if (draft.type == "tv") {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedTextField(
                                        value = draft.season,
                                        onValueChange = { draft = draft.copy(season = it.filter(Char::isDigit).take(3)) },
                                        modifier = Modifier.weight(1f),
                                        label = { Text("Season") },
                                        singleLine = true,
                                )
                                OutlinedTextField(
                                        value = draft.episode,
                                        onValueChange = { draft = draft.copy(episode = it.filter(Char::isDigit).take(4)) },
                                        modifier = Modifier.weight(1f),
                                        label = { Text("Episode") },
                                        singleLine = true,
                                )
                        }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Search commits the draft as the query and forces a fresh search with
                        // refresh true; Cancel leaves the committed query as it was.
                        FocusButton("Search", {
                                query = draft
                                search(true)
                        }, enabled = draft.title.isNotBlank() && draft.language.matches(Regex("[A-Za-z]{2,3}")))
                        FocusButton("Cancel", { cancelEdit(keyboard, { editing = false }, { focusVersion++ }) })
                }
        } else if (busy || !subtitle.restored) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                        HintText("Loading subtitles…")
                }
        } else if (files.isNotEmpty()) {
                // Only the first file takes the shared FocusRequester, so a TV focus request lands
                // at the top of the list.
                files.forEachIndexed { index, file ->
                        FocusButton(
                                file.name,
                                { work { installOnlineSubtitle(subtitle, player, { files = it }, file) } },
                                Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(resultFocus) else Modifier),
                                selected = false,
                                enabled = true,
                                true,
                        )
                }
                FocusButton("Cancel file selection", { files = emptyList(); focusVersion++ })
        } else {
                // A download with exactly one file is installed directly; otherwise its files go
                // to the picker. An empty download leaves the list empty, so the results stay on
                // screen with no message.
                results.forEachIndexed { index, result ->
                        SubtitleResultRow(result, index == 0, resultFocus) {
                                work {
                                        val found = withContext(Dispatchers.IO) { subtitle.store.download(result) }
                                        if (found.size == 1) installOnlineSubtitle(subtitle, player, { files = it }, found.first()) else files = found
                                }
                        }
                }
                // The saved button needs both a saved file name and cues that actually loaded.
                val saved = subtitle.selection.file.isNotBlank() && subtitle.cues.isNotEmpty()
                if (saved) {
                        // The focus target goes to this button only when no results are shown
                        // above it.
                        FocusButton(
                                "Saved subtitle · ${subtitle.selection.label}",
                                { subtitle.track("external") },
                                Modifier.fillMaxWidth().then(if (results.isEmpty()) Modifier.focusRequester(resultFocus) else Modifier),
                                selected = subtitle.external,
                                enabled = true,
                                true,
                        )
                }
                if (subtitle.message.isNotBlank()) HintText(subtitle.message)
                // With no results and no saved subtitle this is the only control, so it takes the
                // focus target and reads "Edit search".
                FocusButton(
                        if (results.isEmpty() && !saved) "Edit search" else "Search again",
                        { draft = query; editing = true; focusVersion++ },
                        Modifier.fillMaxWidth().then(if (results.isEmpty() && !saved) Modifier.focusRequester(resultFocus) else Modifier),
                        selected = false,
                        enabled = true,
                        true,
                )
        }
}

/**
 * Settings for automatic subtitles, size, position and timing. Without a playback, position and
 * timing act as defaults for later items, and the player settings are left alone when player is
 * null.
 */
@Composable
fun SubtitleSettings(
        playback: SubtitlePlayback? = null,
        player: Player? = null,
        onDone: () -> Unit = {},
) {
        val context = LocalContext.current
        val preferences = remember {
                context.getSharedPreferences("player", Context.MODE_PRIVATE)
        }
        // Reads the same "subtitle_auto" key that rememberSubtitlePlayback checks when it restores
        // a selection.
        var auto by remember { mutableStateOf(preferences.getBoolean("subtitle_auto", true)) }
        var size by remember { mutableFloatStateOf(preferences.getFloat("subtitle_size", 1f)) }
        // Starts from the current selection when there is one; otherwise from the saved default,
        // falling back to the Low value 8.
        var position by remember {
                // Prefer the current selection; otherwise use the saved default.
                mutableIntStateOf(
                        playback?.selection?.position ?: preferences.getInt("subtitle_position", 8),
                )
        }
        var delay by remember {
                mutableLongStateOf(
                        playback?.selection?.delayMs ?: preferences.getLong("subtitle_delay", 0L),
                )
        }
        // Set when the row or its children have focus, and used to draw the row's own focus
        // highlight and checkbox colours.
        var focused by remember { mutableStateOf(false) }
        val focusShape = RoundedCornerShape(5.dp)
        val autoRowModifier = Modifier
                .fillMaxWidth()
                .heightIn(min = controlHeight())
                .onFocusChanged { focused = it.hasFocus }
                .background(if (focused) Color(0xFF005D60) else Color.Transparent, focusShape)
                .border(
                        if (focused) 3.dp else 0.dp,
                        if (focused) Color(0xFF15CDCA) else Color.Transparent,
                        focusShape,
                )
        // The whole row is the toggle target; the Checkbox gets a null onCheckedChange so it only
        // shows the state and does not take clicks itself.
        Row(
                modifier = autoRowModifier
                        .toggleable(
                                value = auto,
                                role = Role.Checkbox,
                                onValueChange = {
                                        auto = it
                                        preferences.edit().putBoolean("subtitle_auto", it).apply()
                                        if (playback != null) {
                                                // Turning off selects "off"; turning on selects
                                                // "external" when cues are loaded, else "auto".
                                                playback.track(if (!it) "off" else if (playback.cues.isNotEmpty()) "external" else "auto")
                                        }
                                        if (player != null) {
                                                // The player's text tracks stay disabled while
                                                // automatic mode is off or the external subtitle is
                                                // in use.
                                                player.trackSelectionParameters = player.trackSelectionParameters
                                                        .buildUpon()
                                                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !it || playback?.external == true)
                                                        .build()
                                        }
                                        onDone()
                                },
                        )
                        .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
                Checkbox(
                        checked = auto,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(
                                checkedColor = if (focused) Color(0xFF15CDCA) else MaterialTheme.colorScheme.primary,
                                uncheckedColor = if (focused) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                )
                Text(
                        uiText("Automatic subtitles"),
                        color = if (focused) Color.White else MaterialTheme.colorScheme.onSurface,
                )
        }
        Text(uiText("Size"))
        // The selected size is found by exact float equality with the saved value, so a stored
        // value not in this list highlights no button.
        listOf("Small" to .8f, "Normal" to 1f, "Large" to 1.3f, "Extra large" to 1.6f).forEach {
                FocusButton(it.first, {
                        size = it.second
                        preferences.edit().putFloat("subtitle_size", it.second).apply()
                        onDone()
                }, selected = size == it.second)
        }
        Text(uiText("Position"))
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf("Low" to 8, "Middle" to 16, "High" to 24).forEach { choice ->
                        FocusButton(choice.first, {
                                position = choice.second
                                preferences.edit().putInt("subtitle_position", choice.second).apply()
                                // Position is written both to the default preference and, when
                                // present, to the current selection.
                                playback?.update(
                                        playback.selection.copy(position = choice.second),
                                )
                                onDone()
                        }, selected = position == choice.second)
                }
        }
        // Shows milliseconds as seconds, e.g. -1500 shows as "-1.5 s".
        Text("Downloaded subtitle timing: ${"%.1f".format(delay / 1000.0)} s")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                FocusButton("Earlier −0.5 s", {
                        timing(playback, preferences, onDone, { delay = it }, delay - 500)
                })
                FocusButton("Later +0.5 s", {
                        timing(playback, preferences, onDone, { delay = it }, delay + 500)
                })
        }
        FocusButton("Reset timing", {
                timing(playback, preferences, onDone, { delay = it }, 0)
        })
}

/**
 * Clamps the delay to plus or minus 120 seconds, e.g. 119800 + 500 = 120300 becomes 120000. Unlike
 * position, the value goes only to the default preference when there is no playback, and only to
 * the selection when there is one.
 */
private fun timing(
        playback: SubtitlePlayback?,
        preferences: android.content.SharedPreferences,
        onDone: () -> Unit,
        setDelay: (Long) -> Unit,
        value: Long,
) {
        val bounded = value.coerceIn(-120_000L, 120_000L)
        setDelay(bounded)
        if (playback == null) {
                preferences.edit().putLong("subtitle_delay", bounded).apply()
        } else {
                playback.update(playback.selection.copy(delayMs = bounded))
        }
        onDone()
}

/**
 * Installs the file for the item and loads its cues off the main thread; any exception propagates
 * to the caller, which in OnlineSubtitleOptions is the work launcher that turns it into a message.
 * Selection and cues are assigned only after both calls succeed, so a failure leaves the previous
 * subtitle in place.
 */
suspend fun installOnlineSubtitle(
        playback: SubtitlePlayback,
        player: Player,
        setFiles: (List<SubtitleFile>) -> Unit,
        file: SubtitleFile,
) {
        val selected = withContext(Dispatchers.IO) { playback.store.install(playback.itemId, file) }
        val cues = withContext(Dispatchers.IO) { playback.store.cues(selected) }
        playback.selection = selected
        playback.cues = cues
        // Clearing the picker returns the panel to the results list, where the new file shows as
        // the saved subtitle.
        setFiles(emptyList())
        playback.message = "Subtitle ready: ${selected.label}"
        // Disables the player's text tracks so they do not show alongside the installed subtitle.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
}

/**
 * Hides the keyboard before leaving the form, then bumps the focus counter so focus moves to the
 * panel that replaces it.
 */
private fun cancelEdit(
        keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
        endEditing: () -> Unit,
        bump: () -> Unit,
) {
        keyboard?.hide()
        endEditing()
        bump()
}

/**
 * A clickable search result showing language and label, with a download icon and a custom focus
 * highlight.
 */
@Composable
private fun SubtitleResultRow(
        subtitle: OnlineSubtitle,
        takesRequester: Boolean,
        focusRequester: FocusRequester,
        onClick: () -> Unit,
) {
        var active by remember { mutableStateOf(false) }
        val base = Modifier
                .fillMaxWidth()
                .heightIn(min = controlHeight())
        // Only the row chosen by the caller attaches the shared FocusRequester, since one
        // requester is shared by every row.
        val modifier = if (takesRequester) base.focusRequester(focusRequester) else base
        Surface(
                onClick = onClick,
                modifier = modifier.onFocusChanged { active = it.hasFocus },
                shape = RoundedCornerShape(5.dp),
                color = if (active) Color(0xFF005D60) else Color.Transparent,
                contentColor = if (active) Color.White else MaterialTheme.colorScheme.onSurface,
                border = if (active) BorderStroke(3.dp, Color(0xFF15CDCA)) else null,
        ) {
                Row(
                        Modifier.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                        // Takes the remaining width and is cut with an ellipsis after two lines,
                        // so the icon keeps its place.
                        Text(
                                "${subtitle.language} · ${subtitle.label}",
                                Modifier.weight(1f),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                        )
                        Icon(
                                painterResource(R.drawable.ic_download),
                                contentDescription = uiText("Download"),
                                modifier = Modifier.size(24.dp),
                        )
                }
        }
}
