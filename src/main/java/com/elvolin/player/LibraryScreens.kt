/*
 * Shows one library section as two panes: a category column on the left and a five-column media
 * grid on the right, with a search row, a sort dialog and optional download mode. LibraryBrowser
 * keeps the saveable selection state (category, favorites mode, recent mode, search, order). It
 * computes category counts, favorites, recent items and the filtered, sorted selection on
 * Dispatchers.Default through produceState, and tags each selection result with a token so an
 * outdated result is never shown. Clicks on the grid go through a fixed order of optional
 * handlers. MediaGrid moves TV focus after a list change, and SortOptions writes the chosen order
 * straight into the caller's MutableState.
 */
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.lazy.grid.LazyGridScope

/**
 * Which optional handlers are non-null decides what a grid click does and which controls appear.
 * download adds the download-mode button, guide adds the Guide button, and openSeries or
 * channelPlay take the click before play.
 */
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
    // These three survive recreation through rememberSaveable. The category buttons set them so
    // that at most one of favMode and recentMode is true, and a category is kept only while
    // neither is.
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    var favMode by rememberSaveable { mutableStateOf(false) }
    var recentMode by rememberSaveable { mutableStateOf(false) }

    // Keeps the order of recentIds (the first 20) and drops ids no longer present in items.
    val recentItems by produceState(emptyList<LibraryItem>(), items, recentIds) {
        value = withContext(Dispatchers.Default) { recentItems(recentIds, items) }
    }

    // categorySearch narrows only the category list on the left, while search narrows titles in
    // the grid; the two never affect each other.
    var categorySearch by rememberSaveable { mutableStateOf("") }
    var search by rememberSaveable { mutableStateOf("") }
    // Held as a MutableState object, not only delegated, so SortOptions can write the chosen order
    // directly when the dialog is open.
    val orderState = rememberSaveable { mutableStateOf("Provider order") }
    var order by orderState
    // Uses plain remember, so download mode and an open search row are not restored after the
    // activity is recreated, unlike the selection above.
    var downloadMode by remember { mutableStateOf(false) }
    val showOrderDialogState = remember { mutableStateOf(false) }
    var showOrderDialog by showOrderDialogState
    var searchVisible by remember { mutableStateOf(false) }

    // Starts as an empty map, so until the first background result only the fixed buttons appear
    // and every category count reads as missing.
    val counts by produceState(emptyMap<String, Int>(), items) {
        value = withContext(Dispatchers.Default) { countByCategory(items) }
    }
    val favoriteItems by produceState(emptyList<LibraryItem>(), items, favorites) {
        value = withContext(Dispatchers.Default) { favoriteItems(items, favorites) }
    }

    // Case-insensitive substring match; an empty categorySearch matches every name, so "news"
    // keeps both "News" and "World News".
    val categoryNames = remember(counts, categorySearch) {
        counts.keys.sorted().filter { it.contains(categorySearch, true) }
    }
    // Unfiltered, so a selected category stays valid while categorySearch hides its button.
    val allCategories = remember(counts) { counts.keys.sorted() }
    // Drop a selected category that no longer exists once counts are known.
    LaunchedEffect(allCategories) {
        val current = category
        // The guard keeps a restored category while counts is still the initial empty map: a saved
        // "Sports" survives the first pass and is cleared only once real counts arrive without it.
        // When items is empty, counts will stay empty, so the selection is dropped straight away.
        if ((counts.isNotEmpty() || items.isEmpty()) && current != null && current !in allCategories) category = null
    }

    // recentMode is checked first, so it wins if both flags were ever true; the title and the
    // empty text below use the same precedence.
    val base = when {
        recentMode -> recentItems
        favMode -> favoriteItems
        else -> items
    }

    // A fresh token per selection, so stale background results are ignored.
    val selectionRequest = remember(base, category, favMode, recentMode, search, order) { Any() }
    // Keyed on the token, so a new selection cancels the running filter coroutine and starts
    // another; value stays at the previous pair until the new work finishes.
    val selectionResult by produceState<Pair<Any, List<LibraryItem>>?>(null, selectionRequest) {
        val result = withContext(Dispatchers.Default) {
            val filtered = base.filter {
                (category == null || it.category == category) && it.title.contains(search, true)
            }
            // Sorting lowercases titles so case does not split the order. Any other value keeps
            // provider order.
            sortedLibrary(filtered, order)
        }
        // Pairs the result with the token it was computed for, so a reader can tell whether it
        // belongs to the current selection.
        value = selectionRequest to result
    }
    // Null while the current token has no result yet, which the grid shows as "Loading…" and
    // treats as loading for focus handling.
    val filteredItems = selectionResult?.takeIf { it.first === selectionRequest }?.second
    // With no category, no non-blank search and provider order, base is shown directly and the
    // background wait is skipped. A search of only spaces counts as no search here.
    val visibleItems = if (category != null || search.isNotBlank() || order != "Provider order") filteredItems else base

    val keyboard = LocalSoftwareKeyboardController.current
    val searchFocus = remember { FocusRequester() }
    val searchButtonFocus = remember { FocusRequester() }
    val favoritesFocus = remember { FocusRequester() }
    var searchReturn by remember { mutableStateOf(false) }
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Tabular monospace figures give every digit the same width, so one measured width fits any
    // count with as many digits.
    val countStyle = TextStyle(
        fontSize = if (tv) 16.sp else 12.sp,
        fontFamily = FontFamily.Monospace,
        fontFeatureSettings = "tnum",
    )
    // Measures the total item count in the default locale's integer format. For example, 12345
    // items is measured as "12,345" in an English locale, and the column gets that width plus
    // 4.dp, the total being the figure shown on the All button.
    val countWidthPx = remember(items.size, textMeasurer, countStyle) {
        textMeasurer.measure(AnnotatedString(NumberFormat.getIntegerInstance().format(items.size)), countStyle).size.width
    }
    val countColumnWidth = with(density) { countWidthPx.toDp() } + 4.dp

    // Return focus to the search button after the search row closes.
    LaunchedEffect(searchVisible, searchReturn) {
        // Runs only on the closing transition requested by the close actions. leaveSearch sets
        // searchReturn to false, so a category click keeps its own focus.
        if (searchVisible || !searchReturn) return@LaunchedEffect
        // Waits one frame so the header, with the search button carrying searchButtonFocus, is
        // composed before focus is requested.
        withFrameNanos { }
        // requestFocus throws if the requester is not attached to any node, which runCatching
        // absorbs.
        runCatching { searchButtonFocus.requestFocus() }
        searchReturn = false
    }

    // Back closes the search only while it is open, clearing the text and hiding the keyboard like
    // the close button does; otherwise back goes to handlers further out.
    BackHandler(enabled = searchVisible) {
        keyboard?.hide()
        search = ""
        searchVisible = false
        searchReturn = true
    }
    LaunchedEffect(searchVisible) {
        // Waits a frame so the text field holding searchFocus is attached before it takes focus
        // and the keyboard opens.
        if (!searchVisible) return@LaunchedEffect
        withFrameNanos { }
        searchFocus.requestFocus()
        keyboard?.show()
    }

    // Outside the two modes, the selected category name becomes the title; with no category it
    // reads as the section plus "All".
    val sectionTitle = when {
        recentMode -> uiText(section) + " · " + uiText("Recently played")
        favMode -> uiText(section) + " · " + uiText("Favorites")
        else -> category ?: (uiText(section) + " · " + uiText("All"))
    }
    Column(modifier = Modifier.fillMaxSize()) {
        if (searchVisible) {
            // The search row takes the header's place at a fixed 64.dp height instead of being
            // added above it.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 8.dp)) {
                SymbolButton(R.drawable.ic_arrow_back, "Close search", {
                    keyboard?.hide()
                    search = ""
                    searchVisible = false
                    searchReturn = true
                })
                CompactSearch(search, { search = it }, "Search $section", Modifier.weight(1f).focusRequester(searchFocus))
                if (downloadMode) TextButton(onClick = { downloadMode = false }) { Text("Done") }
                // Works in two steps: the first press empties a non-empty search, and a press on
                // an empty search closes the row and returns focus to the search button.
                FocusButton("Clear", {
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
            // Sorting is offered only for the "Movies" and "Series" sections; its action hides the
            // keyboard before the dialog opens.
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
            // The category column width comes from the current screen width in dp and from the TV
            // flag.
            Column(modifier = Modifier.width(categoryWidthDp(LocalConfiguration.current.screenWidthDp, tv).dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CompactSearch(categorySearch, { categorySearch = it }, "Categories", Modifier.fillMaxWidth())
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(0.5.dp),
                ) {
                    // Closes an open search when a category is picked, with searchReturn false so
                    // focus is not pulled back to the header's search button.
                    fun leaveSearch() {
                        if (searchVisible) {
                            keyboard?.hide()
                            search = ""
                            searchVisible = false
                            searchReturn = false
                        }
                    }
                    if (guide != null) {
                        item { FocusButton("Guide", guide) }
                    }
                    // Download mode is offered only where a download handler exists.
                    if (download != null) {
                        // Toggles download mode; while it is on, a grid click downloads instead of
                        // opening the item.
                        item { FocusButton(if (downloadMode) "Exit download mode" else "Download mode", { downloadMode = !downloadMode }) }
                    }
                    item {
                        // The All count is items.size, the same total the count column width was
                        // measured from.
                        CategoryButton("All", items.size, {
                            leaveSearch()
                            recentMode = false
                            favMode = false
                            category = null
                        }, category == null && !favMode && !recentMode, countColumnWidth)
                    }
                    item {
                        // Shows 0 until the background recent list arrives.
                        CategoryButton("Recently played", recentItems.size, {
                            leaveSearch()
                            recentMode = true
                            favMode = false
                            category = null
                        }, recentMode, countColumnWidth)
                    }
                    item {
                        // Carries favoritesFocus, which the grid receives as its empty-list focus
                        // target in favorites mode.
                        CategoryButton("Favorites", favoriteItems.size, {
                            leaveSearch()
                            favMode = true
                            recentMode = false
                            category = null
                        }, favMode, countColumnWidth, Modifier.focusRequester(favoritesFocus))
                    }
                    // One button per filtered category name, with the count taken from counts and
                    // 0 if a name is missing.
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
                // With no items in the section there is no grid: a hint and a single action button
                // that calls addPlaylist.
                if (items.isEmpty()) {
                    HintText("No content available. Update this section from Home, or check your provider.", Modifier.padding(16.dp))
                    FocusButton(emptyActionLabel, addPlaylist)
                } else {
                    // Changing the category or mode gives MediaGrid a fresh composition, so its
                    // scroll position, remembered last item and focus targets start over. A search
                    // or order change keeps them.
                    key(category, favMode, recentMode) {
                        MediaGrid(
                            visibleItems ?: emptyList(),
                            favorites,
                            tv,
                            { item ->
                                when {
                                    // Precedence: download mode with a handler, then the series
                                    // opener with the current list and group label, then
                                    // channelPlay with the current list, then play.
                                    downloadMode && download != null -> download(item)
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
                                // "Loading…" appears while the current selection's result is
                                // pending. The favorites hint is used only without a search, since
                                // a search can also empty the list.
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
    // The dialog writes through orderState and showOrderDialogState. Picking an option both sets
    // the order and closes the dialog, which starts a new background selection.
    if (showOrderDialog) {
        AlertDialog(
            onDismissRequest = { closeSortDialog(showOrderDialogState) },
            confirmButton = { SortDialogCloseButton(showOrderDialogState) },
            title = { Text(uiText("Sort")) },
            text = { SortOptions(items, orderState, showOrderDialogState) },
            shape = RoundedCornerShape(5.dp),
        )
    }
}

// Routes a clicked library item to MPV, the live TV player, the series view or the default opener.
fun libraryBrowserItemClick(
    pickMpvMode: MutableState<Boolean>,
    onOpenInMpv: ((LibraryItem) -> Unit)?,
    item: LibraryItem,
    onOpenSeries: ((LibraryItem, List<LibraryItem>) -> Unit)?,
    onOpenItem: (LibraryItem) -> Unit,
    onOpenLiveTv: ((LibraryItem, List<LibraryItem>, String) -> Unit)?,
    visibleItems: List<LibraryItem>?,
    showRecentlyPlayed: MutableState<Boolean>,
    showFavorites: MutableState<Boolean>,
    selectedChannelGroup: MutableState<String?>
) {
    // The first matching branch wins: MPV mode with a handler, then a "Live TV" item with the live
    // handler, then the series opener, then the default opener.
    if (pickMpvMode.value && onOpenInMpv != null) {
        onOpenInMpv(item)
    } else if (item.section == "Live TV" && onOpenLiveTv != null) {
        // The group label follows the mode flags in the same precedence as the browser, falling
        // back to "All channels" when no group is selected.
        val groupName = when {
            showRecentlyPlayed.value -> "Recently played"
            showFavorites.value -> "Favorites"
            else -> selectedChannelGroup.value ?: "All channels"
        }
        // A null visible list is passed as an empty list, so handlers never receive null.
        onOpenLiveTv(item, visibleItems ?: emptyList(), groupName)
    } else if (onOpenSeries != null) {
        onOpenSeries(item, visibleItems ?: emptyList())
    } else {
        onOpenItem(item)
    }
}

/**
 * Shared by the dialog's dismiss path; it only clears the flag that LibraryBrowser reads to show
 * the dialog.
 */
fun closeSortDialog(showSortDialog: MutableState<Boolean>) {
    showSortDialog.value = false
}

/**
 * Lists the sort choices as buttons, marking the current one as selected; any choice closes the
 * dialog.
 */
@Composable
fun SortOptions(
    items: List<LibraryItem>,
    selectedSort: MutableState<String>,
    showSortDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .heightIn(max = 260.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // "Recently added" is offered only when at least one item has a positive addedAt. If no
        // item has one, the list has three entries.
        val options = listOf("Provider order", "Title A–Z", "Title Z–A") +
            if (items.any { it.addedAt > 0L }) listOf("Recently added") else emptyList()
        options.forEach { option ->
            FocusButton(
                label = option,
                onClick = remember(selectedSort, option) {
                    {
                        selectedSort.value = option
                        showSortDialog.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                selected = selectedSort.value == option
            )
        }
    }
}

@Composable
fun SortDialogCloseButton(showSortDialog: MutableState<Boolean>) {
    FocusButton(
        label = "Close",
        onClick = remember { { showSortDialog.value = false } }
    )
}

@Composable
internal fun CategoryButton(
    category: String,
    count: Int,
    onClick: () -> Unit,
    selected: Boolean,
    countWidth: Dp,
    modifier: Modifier = Modifier
) {
    // Focus state is local to each button and drives the border, the fill, the text colours and
    // the marker in the content.
    val focused = remember { mutableStateOf(false) }
    // Removing the Material minimum touch target lets the button keep exactly its 48.dp height
    // with the tight padding.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier
                .fillMaxWidth()
                .height(48.dp)
                .onFocusChanged { focused.value = it.isFocused },
            shape = RectangleShape,
            border = BorderStroke(
                width = if (focused.value) 3.dp else 1.dp,
                color = if (focused.value) Color(0xFF15CDCA)
                else MaterialTheme.colorScheme.outline
            ),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (focused.value) Color(0xFF15CDCA)
                else if (selected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface
            ),
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
        ) {
            // Lays out the marker, label and count; it builds its own Row and does not use the
            // passed RowScope.
            categoryButtonContent(category, count, countWidth, focused, this)
        }
    }
}

@Composable
private fun categoryButtonContent(
    label: String,
    count: Int,
    countWidth: Dp,
    focused: MutableState<Boolean>,
    scope: RowScope
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // When not focused, this still renders an empty 12.dp slot, so labels stay aligned
        // whether or not the marker shows.
        Text(
            text = "▶".takeIf { focused.value } ?: "",
            modifier = Modifier.width(12.dp),
            color = Color.Black,
            fontSize = if (tvLayout()) 16.sp else 12.sp,
        )
        // Only the three fixed button labels go through uiText; provider category names are shown
        // exactly as given.
        val labelText = if (label in setOf("All", "Favorites", "Recently played")) {
            uiText(label)
        } else label
        Text(
            text = labelText,
            modifier = Modifier.weight(1f),
            color = if (focused.value) Color.Black else MaterialTheme.colorScheme.onSurface,

            fontSize = if (tvLayout()) 16.sp else 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Right-aligned in the shared countWidth, so counts of different lengths line up under
        // each other.
        Text(
            text = NumberFormat.getIntegerInstance().format(count),
            modifier = Modifier.width(countWidth),
            color = if (focused.value) Color.Black else MaterialTheme.colorScheme.onSurfaceVariant,

            fontSize = if (tvLayout()) 16.sp else 12.sp,
            fontFamily = FontFamily.Monospace,
            // Tabular figures keep the counts aligned
            style = TextStyle(fontFeatureSettings = "tnum"),
            textAlign = TextAlign.End,
            maxLines = 1
        )
    }
}

/**
 * Shows items in a five-column grid or an empty hint. On TV it also moves focus after a favorite
 * toggle, restores focus to the last remembered item, and sends focus to emptyFocus when the list
 * empties.
 */
@Composable
internal fun MediaGrid(
    items: List<LibraryItem>,
    favorites: Set<String>,
    tv: Boolean,
    play: (LibraryItem) -> Unit,
    toggleFavorite: (LibraryItem) -> Unit,
    modifier: Modifier = Modifier,
    programmes: List<Programme> = emptyList(),
    emptyText: String = "No titles yet.",
    emptyFocus: FocusRequester? = null,
    favoriteOnly: Boolean = false,
    loading: Boolean = false,
) {
    val grid = rememberLazyGridState()
    // Item ids, not indices, identify focus targets, so they stay valid when the list is filtered
    // or reordered.
    val rememberedLastItem = rememberSaveable { mutableStateOf<String?>(null) }
    // Passed down to the cells, which fill it per item id; focus requests look a requester up here
    // and do nothing if it is missing.
    val itemFocus = remember { mutableMapOf<String, FocusRequester>() }
    // These are handed to the cells as well; this method only reads them to decide where focus
    // goes after the list changes, and clears both when done.
    val favoriteTarget = remember { mutableStateOf<String?>(null) }
    val removedTarget = remember { mutableStateOf<String?>(null) }
    // Reruns on each new list or target change. If the target item is present, it scrolls only
    // when the item is off-screen, waits a frame so its cell can attach a requester, then focuses
    // it. If the list emptied, focus goes to emptyFocus.
    LaunchedEffect(items, favoriteTarget.value, removedTarget.value, loading) {
        // Nothing happens while loading, so the targets survive until a real result arrives.
        if (loading) return@LaunchedEffect
        val itemId = favoriteTarget.value
        val removedId = removedTarget.value
        // Wait until the removed item is gone from the list.
        val removedStillListed = removedId != null && items.any { it.id == removedTarget.value }
        // Returning early keeps both targets set, so the effect runs again when the next list
        // without that item arrives.
        if (removedStillListed) return@LaunchedEffect
        if (tv && itemId != null) {
            val targetIndex = items.indexOfFirst { it.id == itemId }
            // If the target is gone but other items remain, focus is left where it is and the
            // targets are cleared below.
            if (targetIndex < 0) {
                if (items.isEmpty()) {
                    withFrameNanos {}
                    runCatching { emptyFocus?.requestFocus() }
                    favoriteTarget.value = null
                    removedTarget.value = null
                    return@LaunchedEffect
                }
            } else {
                val targetVisible = grid.layoutInfo.visibleItemsInfo.any { it.key == itemId }
                if (!targetVisible) {
                    grid.scrollToItem(targetIndex)
                }
                withFrameNanos {}
                runCatching { itemFocus[itemId]?.requestFocus() }
            }
        }
        favoriteTarget.value = null
        removedTarget.value = null
    }
    // Runs once per entry into composition. If items is still empty at that moment, nothing is
    // restored.
    LaunchedEffect(Unit) {
        val rememberedIndex = items.indexOfFirst { it.id == rememberedLastItem.value }
        if (tv && rememberedIndex >= 0) {
            grid.scrollToItem(rememberedIndex)
            withFrameNanos {}
            runCatching { itemFocus[rememberedLastItem.value]?.requestFocus() }
        }
    }
    // Keyed on emptiness, so it fires when the list goes from full to empty, not on every list
    // change.
    LaunchedEffect(items.isEmpty()) {
        if (tv && items.isEmpty()) {
            withFrameNanos {}
            runCatching { emptyFocus?.requestFocus() }
        }
    }
    // An empty list shows a centred hint in place of the grid, so the grid state and item
    // requesters are not used.
    if (items.isEmpty()) {
        Box(modifier.padding(24.dp), contentAlignment = Alignment.Center) { HintText(emptyText) }
    } else {
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            modifier = modifier,
            state = grid,
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            gridContent(items, itemFocus, rememberedLastItem, play, favoriteOnly, favorites, toggleFavorite, removedTarget, favoriteTarget, tv, this)
        }
    }
}

/**
 * A compact single-line field in a bordered surface whose border thickens and takes the accent
 * colour while focused.
 */
@Composable
private fun CompactSearch(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    var focused by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier.height(48.dp).onFocusChanged { focused = it.isFocused },
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(if (focused) 2.dp else 1.dp, if (focused) Color(0xFF15CDCA) else MaterialTheme.colorScheme.outline)
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            singleLine = true,
            decorationBox = { field ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn under the field only while the text is empty and
                    // passes through uiText; the IME shows a search action key.
                    if (value.isEmpty()) {
                        Text(uiText(placeholder), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    field()
                }
            }
        )
    }
}

// Fills the grid with one cell per item, keyed by item id, which the focus restore compares with.
internal fun gridContent(
    items: List<LibraryItem>,
    itemFocus: MutableMap<String, FocusRequester>,
    lastItem: MutableState<String?>,
    play: (LibraryItem) -> Unit,
    favoriteOnly: Boolean,
    favorites: Set<String>,
    toggleFavorite: (LibraryItem) -> Unit,
    removedTarget: MutableState<String?>,
    favoriteTarget: MutableState<String?>,
    tv: Boolean,
    scope: LazyGridScope,
) {
    // A single cell renderer is built for the whole list and called with each index.
    val cell = MediaGridCell(items, itemFocus, lastItem, play, items, favoriteOnly, favorites, toggleFavorite, removedTarget, favoriteTarget, tv)
    // Keys are item ids, which must be unique within the list, since a lazy grid rejects duplicate
    // keys.
    scope.items(items.size, key = { items[it].id }) { index -> cell(this, index) }
}

// Header of a browsing page: back, the title with an optional subtitle, then the page's actions.
// searchFocus is attached to the search action, so focus can return to it.
@Composable
fun BrowseHeader(
    title: String,
    back: () -> Unit,
    subtitle: String = "",
    search: (() -> Unit)? = null,
    order: (() -> Unit)? = null,
    downloadMode: (() -> Unit)? = null,
    searchFocus: FocusRequester? = null,
) {
    // The row is at least headerControlSize tall. The actions follow the title in a fixed order:
    // Done, Search, then Sort. Each appears only when its handler is non-null.
    Row(
        Modifier.fillMaxWidth().heightIn(min = headerControlSize()).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolButton(R.drawable.ic_arrow_back, "Back", back)
        Column(Modifier.weight(1f)) {
            Text(uiText(title), style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotBlank()) Text(uiText(subtitle), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Shown only while download mode is on; it leaves the mode.
        if (downloadMode != null) FocusButton("Done", downloadMode)
        // The requester sits on a Box around the search button, so callers can move focus back to
        // it after closing their search row.
        if (search != null) Box(if (searchFocus != null) Modifier.focusRequester(searchFocus) else Modifier) {
            SymbolButton(R.drawable.ic_search, "Search", search)
        }
        if (order != null) SymbolButton(R.drawable.ic_sort, "Sort", order)
    }
}
