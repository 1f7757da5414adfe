/*
 * Renders a screen where the user picks a channel, starts a playback test against it, and watches
 * live metrics beside a small video preview. The chosen channel id and duration survive recreation
 * through rememberSaveable, while the session, the picker flag and the search query are held only
 * with remember. The session's result flow is collected on each recomposition and drives both the
 * metrics card and which controls are enabled. A DisposableEffect keyed on the session stops it
 * when the app is paused or stopped, and releases it when the session is replaced or the screen
 * leaves composition.
 */
package com.elvolin.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.ui.PlayerView
import java.util.Locale

/**
 * With stability false only a single stream test is offered; with true a duration choice appears
 * and the preview keeps the screen on.
 */
@Composable
fun ConnectionTestsScreen(
    channels: List<LibraryItem>,
    stability: Boolean
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // An empty id means nothing is chosen yet; if the id no longer matches any channel in the
    // list, selected resolves to null and the start button is disabled.
    var selectedId by rememberSaveable { mutableStateOf("") }
    var durationMinutes by rememberSaveable { mutableIntStateOf(1) }
    var picker by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // The session is not saveable, so after recreation it starts as null and the metrics fall back
    // to a default result.
    var session by remember { mutableStateOf<PlaybackTestSession?>(null) }
    val selected = channels.firstOrNull { it.id == selectedId }
    // With no session there is no flow to collect, so a default StreamTestResult is shown instead.
    val result = session?.result?.collectAsState()?.value ?: StreamTestResult()
    // Only these exact status strings count as active; any other status re-enables the channel,
    // duration and start buttons and hides the stop button.
    val running = result.status in listOf("Connecting", "Running", "Reconnecting")

    // Keying on the session disposes the previous effect whenever a new session is assigned, so
    // the old observer is removed and the old instance released.
    DisposableEffect(session, lifecycle) {
        // Captured once per effect so onDispose releases the session this effect was started for,
        // not whatever the state holds later.
        val current = session
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                current?.stop("Test stopped when the app left the foreground.")
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            current?.release()
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(uiText("Channel"), style = MaterialTheme.typography.titleMedium)
            FocusButton(
                label = selected?.title ?: "Select channel",
                onClick = { picker = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !running && channels.isNotEmpty()
            )
            if (channels.isEmpty()) {
                Text(uiText("No channels available"))
            }
            if (stability) {
                Text(uiText("Test duration"))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The fixed choices feed durationMs below, for example 3 minutes becomes
                    // 180,000 ms.
                    listOf(1, 3, 5).forEach { minutes ->
                        FocusButton(
                            label = "$minutes min",
                            onClick = { durationMinutes = minutes },
                            selected = durationMinutes == minutes,
                            enabled = !running
                        )
                    }
                }
            }
            FocusButton(
                label = if (stability) "Start stability test" else "Start stream test",
                onClick = {
                    selected?.let {
                        session?.release()
                        // durationMinutes times a Long literal yields Long milliseconds, for
                        // example 5 gives 300,000; the value is passed even for a non-stability
                        // test.
                        session = PlaybackTestSession(
                            context = context,
                            channel = it,
                            stability = stability,
                            durationMs = durationMinutes * 60_000L
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selected != null && !running
            )
            if (running) {
                FocusButton(
                    label = "Stop test",
                    onClick = { session?.stop() },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        Card(modifier = Modifier.weight(1f)) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = uiText(result.status),
                    style = MaterialTheme.typography.titleLarge
                )
                // A null startupMs means no first picture yet, shown as a dash.
                TestMetric("Time to first picture", result.startupMs?.let(::testTime) ?: "—")
                TestMetric("Test elapsed", testTime(result.elapsedMs))
                TestMetric("Time playing", testTime(result.playbackMs))
                TestMetric("Buffering events", result.bufferingEvents.toString())
                TestMetric("Time buffering", testTime(result.bufferingMs))
                TestMetric("Connection interruptions", result.interruptions.toString())
                TestMetric("Reconnect attempts", result.retries.toString())
                if (result.message.isNotBlank()) {
                    HintText(result.message)
                }
                session?.let { active ->
                    // A new session gets a fresh PlayerView bound to its player
                    key(active) {
                        // The factory runs only once per key, so the player is attached there;
                        // update runs on later recompositions and only keeps the screen awake
                        // during stability tests.
                        AndroidView(
                            factory = { factoryContext ->
                                PlayerView(factoryContext).apply {
                                    player = active.player
                                    // The controller is hidden so the preview cannot be used to
                                    // control playback; the test buttons handle stop and start.
                                    useController = false
                                    setBackgroundColor(android.graphics.Color.BLACK)
                                }
                            },
                            update = { view -> view.keepScreenOn = stability },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(120.dp)
                                .background(Color.Black)
                        )
                    }
                }
            }
        }
    }

    if (picker) {
        AlertDialog(
            onDismissRequest = { picker = false },
            confirmButton = { FocusButton("Close", { picker = false }) },
            title = { Text("Select channel") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Search") },
                        singleLine = true
                    )
                    // The filter is recomputed only when the list or query changes; an empty query
                    // matches every title because every string contains the empty string.
                    val filtered = remember(channels, query) {
                        channels.filter { it.title.contains(query, ignoreCase = true) }
                    }
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 280.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // The placeholder is added alongside the items call, which then
                        // contributes nothing for an empty list.
                        if (filtered.isEmpty()) {
                            item { Text("No channels found") }
                        }
                        // Keying rows by id lets the list keep each row's identity as the filter
                        // narrows or widens.
                        items(filtered, key = { it.id }) { channel ->
                            FocusButton(
                                label = channel.title,
                                onClick = {
                                    selectedId = channel.id
                                    picker = false
                                },
                                modifier = Modifier.fillMaxWidth(),
                                selected = selectedId == channel.id
                            )
                        }
                    }
                }
            }
        )
    }
}

/**
 * The label takes all remaining width through weight, which pushes the value to the right edge and
 * lets long labels wrap instead of squeezing it.
 */
@Composable
private fun TestMetric(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f)
        )
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Formats milliseconds as seconds with one decimal, for example 1234 becomes "1.2 s".
 */
fun testTime(value: Long): String {
    // Negative inputs are clamped first, so -500 shows as "0.0 s".
    val seconds = value.coerceAtLeast(0) / 1000.0
    // Locale.US keeps a dot as the decimal separator whatever the device locale.
    return String.format(Locale.US, "%.1f s", seconds)
}
