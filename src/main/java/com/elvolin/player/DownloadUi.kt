/*
 * Renders the offline downloads screen: a prompt before starting a download, a hub that adapts
 * OfflineDownloads actions into callbacks, and a panel that lists saved entries under a Movies or
 * Series tab. WatchingHub wraps the pause, resume, retry and remove calls of one OfflineDownloads
 * instance and passes them, with the entries and the storage total, to DownloadsPanel.
 * DownloadsPanel filters entries by tab, groups series entries under heading rows, and handles row
 * clicks according to each entry's status string. On TV layouts, the remove dialog's callbacks
 * write restoreTarget and removedItemId, and a LaunchedEffect reads them to move focus once the
 * list has updated.
 */
package com.elvolin.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun DownloadConfirmation(items: List<LibraryItem>, confirm: () -> Unit, cancel: () -> Unit) {
    // With one item the prompt names it; otherwise it shows the count, so three items give
    // "Download 3 episodes?". An empty list gives "Download 0 episodes?" and first() is not
    // called.
    val title = if (items.size == 1) "Download ${items.first().title}?" else "Download ${items.size} episodes?"
    RemoteConfirm(title, "Save on this device for offline playback.", "Download", "Cancel", confirm, cancel)
}

@Composable
fun ColumnScope.WatchingHub(
    library: LibraryState,
    offline: OfflineDownloads,
    entries: List<OfflineEntry>,
    play: (LibraryItem) -> Unit,
    playOffline: (LibraryItem) -> Unit
) {
    val storage = offline.storageBytes
    // Keyed on offline, so these lambdas keep their identity across recompositions while the same
    // instance is passed, and are rebuilt only when it changes.
    val pause = remember(offline) { { id: String -> offline.pause(id) } }
    val resume = remember(offline) { { id: String -> offline.resume(id) } }
    val retry = remember(offline) { { entry: OfflineEntry -> offline.retry(entry) } }
    val remove = remember(offline) { { id: String -> offline.remove(id) } }
    DownloadsPanel(entries, storage, playOffline, pause, resume, retry, remove)
}

@Composable
fun DownloadsPanel(
    entries: List<OfflineEntry>,
    storageBytes: Long,
    play: (LibraryItem) -> Unit,
    pause: (String) -> Unit,
    resume: (String) -> Unit,
    retry: (OfflineEntry) -> Unit,
    remove: (String) -> Unit
) {
    // Holds "Movies" or "Series" and survives configuration changes; the same string is compared
    // with each item's section, so an entry whose section matches neither appears in no tab.
    var tab by rememberSaveable { mutableStateOf("Movies") }
    // Non-null while the remove or cancel dialog is open for this entry.
    var target by remember { mutableStateOf<OfflineEntry?>(null) }
    // Id of the entry just removed; the focus effect waits until this id is gone from the tab's
    // list.
    var removedItemId by remember { mutableStateOf<String?>(null) }
    // Id of the entry to focus next, or "tab" for the selected tab button; null means nothing is
    // pending.
    var restoreTarget by remember { mutableStateOf<String?>(null) }
    val tabFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val tvMode = tvLayout()
    val tabEntries = entries.filter { it.meta.item.section == tab }
    val rows = if (tab == "Movies") {
        tabEntries.map { DownloadPanelRow(entry = it) }
    } else {
        // Episodes are grouped by source, series id (or title when the id is blank) and category,
        // in first-appearance order. Each group yields a heading row followed by its entries, so
        // one series split across two categories gets two headings.
        tabEntries.groupBy { Triple(it.meta.item.sourceId, it.meta.item.parentSeriesId.ifBlank { it.meta.seriesTitle }, it.meta.item.category) }.values.flatMap { group ->
            val seriesTitle = group.first().meta.seriesTitle.ifBlank { "Series" }
            val category = group.first().meta.item.category
            listOf(DownloadPanelRow(heading = "$seriesTitle · $category")) + group.map { DownloadPanelRow(entry = it) }
        }
    }
    // Lazily filled by getOrPut as rows compose, so a focus target exists for every entry id that
    // has been shown.
    val itemFocus = remember { mutableMapOf<String, FocusRequester>() }
    val tabItemIds = tabEntries.map { it.meta.item.id }
    // On TV, moves focus back after the confirm dialog closes, waiting until a removed entry has left the list.
    LaunchedEffect(restoreTarget, tabItemIds, removedItemId) {
        if (!tvMode) return@LaunchedEffect
        val id = restoreTarget ?: return@LaunchedEffect
        val removedId = removedItemId
        // Returning here leaves restoreTarget set, so the next change to the list retries the
        // restore.
        if (removedId != null && tabEntries.any { it.meta.item.id == removedId }) return@LaunchedEffect
        if (id == "tab") {
            // Waits one frame so the tab button is composed with its requester; runCatching
            // absorbs the exception requestFocus throws if the requester is not attached.
            withFrameNanos { }
            runCatching { tabFocus.requestFocus() }
        } else {
            // Looks up the index in rows, not in tabEntries, because heading rows shift the
            // positions; scrolling first makes the row compose so its requester can attach.
            val index = rows.indexOfFirst { it.entry?.meta?.item?.id == id }
            if (index >= 0) {
                listState.scrollToItem(index)
                withFrameNanos { }
                runCatching { itemFocus[id]?.requestFocus() }
            } else {
                withFrameNanos { }
                runCatching { tabFocus.requestFocus() }
            }
        }
        // Clearing both values stops further runs from moving focus until the dialog sets them
        // again.
        restoreTarget = null
        removedItemId = null
    }
    // Also runs on first composition, so on TV the selected tab button takes focus at start and
    // after every tab switch.
    LaunchedEffect(tab) {
        if (!tvMode) return@LaunchedEffect
        withFrameNanos { }
        runCatching { tabFocus.requestFocus() }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the selected button carries tabFocus, so requesting it always lands on the
            // active tab.
            listOf("Movies", "Series").forEach { section -> FocusButton(section, { tab = section }, if (tab == section) Modifier.focusRequester(tabFocus) else Modifier, tab == section) }
            Spacer(Modifier.weight(1f))
            HintText("Used: ${byteSize(storageBytes)}")
        }
        if (tabEntries.isEmpty()) HintText("No downloads yet.")
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Heading keys include the index because two groups can share the same heading text.
            itemsIndexed(rows, key = { index, row -> row.entry?.meta?.item?.id ?: "heading:$index:${row.heading}" }) { _, row ->
                val entry = row.entry
                if (entry == null) {
                    HintText(row.heading.orEmpty(), Modifier.padding(vertical = 6.dp))
                    return@itemsIndexed
                }
                val movie = tab == "Movies"
                val itemFocusRequester = itemFocus.getOrPut(entry.meta.item.id) { FocusRequester() }
                // The click action follows status: play when completed, pause when downloading or
                // queued, resume when paused, retry when failed, and nothing for any other status.
                // A long press opens the remove dialog.
                FocusRow({
                    when (entry.status) {
                        "Completed" -> play(entry.meta.item)
                        "Downloading", "Queued" -> pause(entry.meta.item.id)
                        "Paused" -> resume(entry.meta.item.id)
                        "Failed" -> retry(entry)
                        else -> Unit
                    }
                }, if (tvMode) Modifier.focusRequester(itemFocusRequester) else Modifier, false, description = movie, onLongPressMessage = if (tvMode) null else "Options", onLongPress = { target = entry }) {
                    Text(
                        entry.meta.item.title,
                        Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Column(
                        Modifier.width(178.dp).padding(start = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("[${entry.status}]", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The bar is shown only while downloading, and its fill is the percent as
                        // a fraction clamped to 0..1, so 42.5 fills 0.425 of the width.
                        if (entry.status == "Downloading") Box(Modifier.fillMaxWidth().height(2.dp).background(Color(0xff303030))) {
                            Box(Modifier.fillMaxWidth((entry.percent / 100f).coerceIn(0f, 1f)).height(2.dp).background(Color(0xff38c98b)))
                        }
                        HintText(downloadStatusText(entry), Modifier.fillMaxWidth())
                    }
                    // The percent is truncated, clamped and left-padded to three characters, so
                    // 7.9 shows as "  7".
                    Text(
                        entry.percent.toInt().coerceIn(0, 100).toString().padStart(3, ' '),
                        Modifier.width(54.dp).padding(start = 12.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
    target?.let { entry ->
        RemoteConfirm(
            if (entry.status == "Completed") "Delete download?" else "Cancel download?",
            entry.meta.item.title,
            "Remove",
            "Keep",
            {
                // The entry after the removed one gets focus next, otherwise the one before it,
                // otherwise the tab; removing the last of three focuses the second.
                val index = tabEntries.indexOfFirst { it.meta.item.id == entry.meta.item.id }
                val nextId = tabEntries.getOrNull(index + 1)?.meta?.item?.id ?: tabEntries.getOrNull(index - 1)?.meta?.item?.id
                // Both values are set before remove runs, so the focus effect holds off until the
                // entry has left the list.
                removedItemId = entry.meta.item.id
                restoreTarget = nextId ?: "tab"
                target = null
                remove(entry.meta.item.id)
            },
            {
                target = null
                // removedItemId stays null here, so focus returns to the same entry right away.
                restoreTarget = entry.meta.item.id
            }
        )
    }
}

/**
 * Any status other than the five listed is shown as a support check.
 */
fun downloadStatusText(entry: OfflineEntry): String {
    val size = byteSize(entry.bytes)
    return when (entry.status) {
        "Paused" -> "Paused · $size"
        "Queued" -> "Queued"
        "Downloading" -> "Downloading · ${entry.percent.toInt().coerceIn(0, 100)}% · $size"
        "Completed" -> "Ready · $size"
        "Failed" -> "Failed"
        else -> "Checking download support"
    }
}

/**
 * A row holds either a heading or an entry; rows whose entry is null are drawn as headings.
 */
private data class DownloadPanelRow(val heading: String? = null, val entry: OfflineEntry? = null)
