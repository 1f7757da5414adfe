package com.elvolin.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.NumberFormat

@Composable
fun LibraryBrowser(
    section: String,
    items: List<LibraryItem>,
    favorites: Set<String>,
    tv: Boolean,
    play: (LibraryItem) -> Unit,
    toggleFavorite: (LibraryItem) -> Unit,
    addPlaylist: () -> Unit,
    programmes: List<Programme> = emptyList(),
    guide: (() -> Unit)? = null,
    back: () -> Unit = {},
    openSeries: ((LibraryItem, List<LibraryItem>, String) -> Unit)? = null,
    channelPlay: ((LibraryItem, List<LibraryItem>) -> Unit)? = null,
    download: ((LibraryItem) -> Unit)? = null,
    recentIds: List<String> = emptyList(),
    emptyActionLabel: String = "Playlists",
) {
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    var favMode by rememberSaveable { mutableStateOf(false) }
    var recentMode by rememberSaveable { mutableStateOf(false) }

    // Keeps the order of recentIds and drops ids no longer present in items.
    val recentItems by produceState(emptyList<LibraryItem>(), items, recentIds) {
        value = withContext(Dispatchers.Default) {
            val byId = items.associateBy { it.id }
            recentIds.mapNotNull { byId[it] }
        }
    }

    var categorySearch by rememberSaveable { mutableStateOf("") }
    var search by rememberSaveable { mutableStateOf("") }
    // Must equal one of the dialog options, since the filter compares these exact strings.
    var order by rememberSaveable { mutableStateOf("Provider order") }
    var downloadMode by remember { mutableStateOf(false) }
    var showOrderDialog by remember { mutableStateOf(false) }
    var searchVisible by remember { mutableStateOf(false) }

    // Empty until the first count finishes, which the category cleanup above depends on.
    val counts by produceState(emptyMap<String, Int>(), items) {
        value = withContext(Dispatchers.Default) { items.groupingBy { it.category }.eachCount() }
    }
    val favoriteItems by produceState(emptyList<LibraryItem>(), items, favorites) {
        value = withContext(Dispatchers.Default) { items.filter { favorites.contains(it.id) } }
    }

    val categoryNames = remember(counts, categorySearch) {
        // Matching ignores case, and an empty filter keeps every category.
        counts.keys.sorted().filter { it.contains(categorySearch, true) }
    }
    val allCategories = remember(counts) { counts.keys.sorted() }
    // Drop a selected category that no longer exists once counts are known.
    LaunchedEffect(allCategories) {
        val current = category
        // Counts start empty while being computed, so a saved category is only dropped once counts
        // exist, or when items are empty and counts can never fill.
        if ((counts.isNotEmpty() || items.isEmpty()) && current != null && current !in allCategories) category = null
    }

    val base = when {
        recentMode -> recentItems
        favMode -> favoriteItems
        else -> items
    }

    // A fresh token per selection, so stale background results are ignored.
    val selectionRequest = remember(base, category, favMode, recentMode, search, order) { Any() }
    // Each result is paired with the token it was computed for, so a slow pass for an older
    // selection cannot overwrite a newer one.
    val selectionResult by produceState<Pair<Any, List<LibraryItem>>?>(null, selectionRequest) {
        val result = withContext(Dispatchers.Default) {
            // An empty search matches every name, because contains("") is always true.
            val filtered = base.filter {
                (category == null || it.category == category) && it.name.contains(search, true)
            }
            // Sorting lowercases names so case does not split the order. Any other value keeps
            // provider order.
            when (order) {
                "A-Z" -> filtered.sortedBy { it.name.lowercase() }
                "Z-A" -> filtered.sortedByDescending { it.name.lowercase() }
                else -> filtered
            }
        }
        value = selectionRequest to result
    }
    // Only a result tagged with the current token counts. Until the background pass for this exact
    // selection finishes, filteredItems stays null and the grid shows "Loading…" instead of a
    // stale list.
    val filteredItems = selectionResult?.takeIf { it.first === selectionRequest }?.second
    // With no category, no search and provider order, the grid uses base directly and skips
    // waiting on the background filter.
    val visibleItems = if (category != null || search.isNotBlank() || order != "Provider order") filteredItems else base

    val keyboard = LocalSoftwareKeyboardController.current
    val searchFocus = remember { FocusRequester() }
    val searchButtonFocus = remember { FocusRequester() }
    val favoritesFocus = remember { FocusRequester() }
    var searchReturn by remember { mutableStateOf(false) }
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val countStyle = TextStyle(
        fontSize = if (tv) 16.sp else 12.sp,
        fontFamily = FontFamily.Monospace,
        fontFeatureSettings = "tnum",
    )
    // Every category count is at most items.size, so measuring the total with locale grouping
    // gives a column wide enough for all counts. For example, 12345 formats as "12,345" in a US
    // locale. Monospace tabular digits keep every digit the same width.
    val countWidthPx = remember(items.size, textMeasurer, countStyle) {
        textMeasurer.measure(AnnotatedString(NumberFormat.getIntegerInstance().format(items.size)), countStyle).size.width
    }
    // A small margin on top of the measured text width.
    val countColumnWidth = with(density) { countWidthPx.toDp() } + 4.dp

    // Return focus to the search button after the search row closes.
    LaunchedEffect(searchVisible, searchReturn) {
        if (searchVisible || !searchReturn) return@LaunchedEffect
        // Wait one frame so the header with the search button is composed again before focus is
        // requested. runCatching covers a requester that is not yet attached.
        withFrameNanos { }
        runCatching { searchButtonFocus.requestFocus() }
        searchReturn = false
    }

    BackHandler(enabled = searchVisible) {
        keyboard?.hide()
        search = ""
        searchVisible = false
        searchReturn = true
    }
    LaunchedEffect(searchVisible) {
        if (!searchVisible) return@LaunchedEffect
        // Wait one frame so the search field exists and its requester is attached before focusing
        // it and showing the keyboard.
        withFrameNanos { }
        searchFocus.requestFocus()
        keyboard?.show()
    }

    val sectionTitle = when {
        recentMode -> uiText(section) + " · " + uiText("Recently played")
        favMode -> uiText(section) + " · " + uiText("Favorites")
        else -> category ?: (uiText(section) + " · " + uiText("All"))
    }
    Column(modifier = Modifier.fillMaxSize()) {
        if (searchVisible) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 8.dp)) {
                SymbolButton(R.drawable.ic_arrow_back, "Close search", {
                    keyboard?.hide()
                    search = ""
                    searchVisible = false
                    searchReturn = true
                })
                CompactSearch(search, { search = it }, "Search $section", Modifier.weight(1f).focusRequester(searchFocus))
                if (downloadMode) TextButton(onClick = { downloadMode = false }) { Text("Done") }
                FocusButton("Clear", {
                    // The first press empties the query, and a second press on an empty query
                    // closes search.
                    if (search.isNotEmpty()) {
                        search = ""
                    } else {
                        keyboard?.hide()
                        searchVisible = false
                        searchReturn = true
                    }
                })
            }
        } else {
            // The order action is offered only for the Movies and Series sections.
            BrowseHeader(
                sectionTitle,
                back,
                if (downloadMode) "Download mode" else "",
                { searchVisible = true },
                if (section in listOf("Movies", "Series")) ({ keyboard?.hide(); showOrderDialog = true }) else null,
                if (downloadMode) ({ downloadMode = false }) else null,
                searchButtonFocus,
            )
        }
        Row(modifier = Modifier.weight(1f).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.width(categoryWidthDp(LocalConfiguration.current.screenWidthDp, tv).dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CompactSearch(categorySearch, { categorySearch = it }, "Categories", Modifier.fillMaxWidth())
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(0.5.dp),
                ) {
                    fun leaveSearch() {
                        if (searchVisible) {
                            keyboard?.hide()
                            search = ""
                            searchVisible = false
                            // Picking a category closes search without sending focus back to the
                            // search button, so focus stays in the category list.
                            searchReturn = false
                        }
                    }
                    if (guide != null) {
                        item { FocusButton("Guide", guide) }
                    }
                    item {
                        CategoryButton("All", items.size, {
                            leaveSearch()
                            recentMode = false
                            favMode = false
                            category = null
                        }, category == null && !favMode && !recentMode, countColumnWidth)
                    }
                    item {
                        CategoryButton("Recently played", recentItems.size, {
                            leaveSearch()
                            recentMode = true
                            favMode = false
                            category = null
                        }, recentMode, countColumnWidth)
                    }
                    item {
                        CategoryButton("Favorites", favoriteItems.size, {
                            leaveSearch()
                            favMode = true
                            recentMode = false
                            category = null
                        }, favMode, countColumnWidth, Modifier.focusRequester(favoritesFocus))
                    }
                    items(categoryNames) { name ->
                        CategoryButton(name, counts[name] ?: 0, {
                            leaveSearch()
                            recentMode = false
                            favMode = false
                            category = name
                        }, !favMode && !recentMode && category == name, countColumnWidth)
                    }
                }
            }
            Column(Modifier.weight(1f)) {
                if (items.isEmpty()) {
                    HintText("No content available. Update this section from Home, or check your provider.", Modifier.padding(16.dp))
                    FocusButton(emptyActionLabel, addPlaylist)
                } else {
                    // Switching category, favorites or recent rebuilds the grid and resets its
                    // scroll. Search and order changes keep the same grid.
                    key(category, favMode, recentMode) {
                        MediaGrid(
                            visibleItems ?: emptyList(),
                            favorites,
                            tv,
                            { item ->
                                when {
                                    // While download mode is on and a handler exists, a tap
                                    // downloads instead of opening or playing.
                                    downloadMode && download != null -> download(item)
                                    // The series opener gets the visible list plus a label for
                                    // where it came from.
                                    openSeries != null -> openSeries(
                                        item,
                                        visibleItems.orEmpty(),
                                        when {
                                            recentMode -> "Recently played"
                                            favMode -> "Favorites"
                                            else -> category ?: "All"
                                        },
                                    )
                                    channelPlay != null -> channelPlay(item, visibleItems.orEmpty())
                                    else -> play(item)
                                }
                            },
                            toggleFavorite,
                            Modifier.fillMaxSize(),
                            programmes,
                            when {
                                // Null means the filter for the current selection is still
                                // running.
                                visibleItems == null -> "Loading…"
                                favMode && search.isBlank() -> "No favorites in this section yet."
                                else -> "No matches. Try another category or search."
                            },
                            if (favMode && visibleItems != null) favoritesFocus else null,
                            favMode,
                            visibleItems == null,
                        )
                    }
                }
            }
        }
    }
    if (showOrderDialog) {
        AlertDialog(
            onDismissRequest = { showOrderDialog = false },
            confirmButton = { TextButton(onClick = { showOrderDialog = false }) { Text("Close") } },
            title = { Text("Order") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf("Provider order", "A-Z", "Z-A").forEach { option ->
                        FocusButton(option, {
                            order = option
                            showOrderDialog = false
                        })
                    }
                }
            },
            shape = RoundedCornerShape(5.dp),
        )
    }
}
