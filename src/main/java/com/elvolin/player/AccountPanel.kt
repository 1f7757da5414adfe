/*
 * Renders the account screen: an activation block with status, validity, a grouped device code and
 * a check button, then the current playlist, an add button and an optional assigned-playlist
 * check. A local expanded flag swaps that body for a playlist picker, and both the system back
 * gesture and the header's back action close the picker before leaving the screen. On TV, an
 * effect waits one frame and then moves focus to one of four requesters, chosen from the picker
 * state and the last button pressed, which survives recreation through rememberSaveable.
 */
package com.elvolin.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun AccountPanel(sources: List<SourceProfile>, activeId: String, tv: Boolean, busy: Boolean, back: () -> Unit, select: (SourceProfile) -> Unit, add: () -> Unit, state: ActivationState? = null, remoteBusy: Boolean = false, assignedMessage: String = "", onCheckAssigned: (() -> Unit)? = null) {
    val clipboardManager = LocalClipboardManager.current
    var expanded by remember { mutableStateOf(false) }
    var lastAction by rememberSaveable { mutableStateOf("") }
    val addFocus = remember { FocusRequester() }
    val assignedFocus = remember { FocusRequester() }
    val focus = remember { FocusRequester() }
    val pickerFocus = remember { FocusRequester() }
    // Prefers the active source only when it is enabled, else the first enabled one; null when
    // none is enabled. Example: active "b" disabled, sources a(enabled), b, c(enabled) gives a, so
    // the picker focuses a.
    val focusProfile = sources.firstOrNull { it.enabled && it.id == activeId } ?: sources.firstOrNull { it.enabled }
    val canSwitch = sources.any { it.enabled }
    // Enabled only while the picker is open, so otherwise back presses reach outer handlers.
    BackHandler(expanded) { expanded = false }
    // Keyed so focus is placed again whenever the picker opens or closes, a busy flag clears or
    // the focus target changes.
    LaunchedEffect(tv, expanded, busy, remoteBusy, focusProfile?.id) {
        if (!tv) return@LaunchedEffect
        // wait one frame so the focus targets are attached
        withFrameNanos { }
        // requestFocus throws on a requester attached to nothing, as with assignedFocus when
        // onCheckAssigned is null or pickerFocus when focusProfile is null; runCatching drops that
        // failure.
        runCatching {
            // Priority: open picker, then the assigned button after an assigned check has
            // finished, then the playlist button unless the last action was add, else the add
            // button.
            if (expanded) pickerFocus.requestFocus()
            else if (lastAction == "assigned" && !remoteBusy) assignedFocus.requestFocus()
            else if (canSwitch && lastAction != "add") focus.requestFocus()
            else addFocus.requestFocus()
        }
    }
    Column(Modifier.fillMaxSize()) {
        // The header's back closes the picker first and calls back only from the main view.
        BrowseHeader(if (expanded) "Switch playlist" else "Account", { if (expanded) expanded = false else back() })
        Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), contentAlignment = Alignment.TopCenter) {
            Surface(Modifier.widthIn(max = if (tv) 600.dp else 520.dp).fillMaxWidth(), shape = RoundedCornerShape(5.dp), tonalElevation = 2.dp) {
                Column(Modifier.padding(if (tv) 20.dp else 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (expanded) {
                    // Only the entry matching focusProfile carries pickerFocus; disabled sources
                    // stay listed but unclickable, and choosing one closes the picker before
                    // calling select.
                    sources.forEach { profile -> FocusButton(profile.name, { expanded = false; select(profile) }, Modifier.fillMaxWidth().then(if (profile.id == focusProfile?.id) Modifier.focusRequester(pickerFocus) else Modifier), profile.id == activeId, profile.enabled && !busy) }
                } else {
                Text(uiText("Activation"), style = MaterialTheme.typography.titleSmall)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text(uiText(state?.status ?: "Not configured")); Text(uiText("Validity: ${state?.lease?.validity() ?: "—"}")) }
                state?.lease?.deviceCode?.let { code ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        // Groups the code in fours for reading, e.g. "ABCD1234EF" shows as
                        // "ABCD-1234-EF".
                        Column { Text(uiText("Device code"), style = MaterialTheme.typography.labelSmall); Text(code.chunked(4).joinToString("-"), fontFamily = DeviceCodeFont, style = MaterialTheme.typography.bodySmall) }
                        // Copies the grouped form shown on screen, not the raw code.
                        SymbolButton(R.drawable.ic_copy, "Copy device code") { clipboardManager.setText(AnnotatedString(code.chunked(4).joinToString("-"))) }
                    }
                }
                state?.let { current ->
                    val scope = rememberCoroutineScope()
                    // Refresh runs in a composition-bound coroutine; the button is disabled while
                    // the state reports busy.
                    FocusButton(if (current.busy) "Checking activation…" else "Check activation", { scope.launch { current.refresh() } }, enabled = !current.busy)
                    if (current.error.isNotBlank()) HintText(current.error)
                }
                HorizontalDivider()
                Text(uiText("Current playlist"), style = MaterialTheme.typography.titleSmall)
                // The label uses the active source even if it is disabled, while the button itself
                // is enabled only when some source is enabled.
                FocusButton(sources.firstOrNull { it.id == activeId }?.name ?: "No playlist", { expanded = true }, Modifier.fillMaxWidth().focusRequester(focus), enabled = canSwitch && !busy)
                // Recording "add" keeps TV focus on this button when the screen comes back.
                FocusButton("Add playlist", { lastAction = "add"; add() }, Modifier.fillMaxWidth().focusRequester(addFocus), enabled = !busy && !remoteBusy)
                // Shown only when a callback is supplied; "assigned" sends focus back here once
                // remoteBusy turns false.
                onCheckAssigned?.let { FocusButton(if (remoteBusy) "Checking assigned playlist…" else "Check assigned playlist", { lastAction = "assigned"; it() }, Modifier.fillMaxWidth().focusRequester(assignedFocus), enabled = !busy && !remoteBusy) }
                if (assignedMessage.isNotBlank()) HintText(assignedMessage)
                }
            }
            }
        }
    }
}
