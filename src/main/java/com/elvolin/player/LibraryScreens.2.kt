/*
 * Builds the live TV library screen as three columns: group buttons on the left, the channel list
 * for the current filter in the middle, and a now/next panel on the right. Group, favorites,
 * recents, search query and sort mode live in remembered state inside LibraryBrowser. Recomputed
 * channel lists flow from that state into TvChannelColumn and NowNextPanel. One key handler on the
 * root row closes the open menu or search before leaving, and steers TvFocusState back to the
 * group lane. groupItems applies the same group ordering as the group column to grouped item
 * lists.
 */
package com.elvolin.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
fun LibraryBrowser(
    state: AppState,
    size: UiSize,
    focus: TvFocusState,
    onBack: () -> Unit,
    onTvGuide: (() -> Unit)? = null,
) {
    val S = s(size)
    // Groups starting with "---" sort first, then those starting with "--", then the rest, each
    // alphabetically by lowercase name without the prefix; e.g. "Films", "--Sports", "---News"
    // become "---News", "--Sports", "Films".
    val liveGroups = remember(state.items) { state.items.filter { it.type == "LIVE" && it.group.isNotBlank() }.map { it.group }.distinct().sortedWith(compareBy<String> { it.startsWith("---").not() }.thenBy { it.startsWith("--").not() }.thenBy { it.removePrefix("---").removePrefix("--").trim().lowercase() }) }
    var selectedGroup by remember { mutableStateOf<String?>(null) }
    var showFavorites by remember { mutableStateOf(false) }
    var showRecents by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var searchActive by remember { mutableStateOf(false) }
    var providerSortMode by remember { mutableStateOf("Provider order") }  // "Provider order", "Alphabetical", "Past EPG shows last"

    // The group, favorites, recents and query filters are all applied together, and at most 3000
    // channels are kept.
    val filtered = remember(state, selectedGroup, showFavorites, showRecents, query, providerSortMode) {
        // Apply filters first
        val filteredItems = state.items.asSequence()
            .filter { it.type == "LIVE" }
            .filter {
                (selectedGroup == null || it.group == selectedGroup) &&
                    (!showFavorites || state.favoriteIds.contains(it.id)) &&
                    (!showRecents || state.recentIds.contains(it.id)) &&
                    (query.isBlank() || it.name.contains(query, true))
            }.take(3000)
        
        // If "Past EPG shows last" mode requested, move channels with all-past EPG to end
        if (providerSortMode == "Past EPG shows last") {
            // sortedBy is stable, so provider order is kept inside each bucket; only this mode
            // reorders here, and the others keep list order while the mode is also passed on to
            // TvChannelColumn.
            filteredItems.sortedBy { item ->
                val epgEntries = state.epg[item.id] ?: emptyList()
                // A channel with no EPG entries counts as all-past and goes to the end.
                val hasValidEPG = epgEntries.isNotEmpty()
                    && epgEntries.any { entry -> isEpgEntryValid(entry.start) }
                if (hasValidEPG) 0 else 1  // 0 = has valid EPG (goes first), 1 = all-past EPG (goes last)
            }.toList()
        } else {
            filteredItems.toList()
        }
    }
    // Favorites ignore the selected group and the query, are sorted by lowercase name, and are
    // capped at 3000.
    val favoriteItems = remember(state.items, state.favoriteIds) { state.items.filter { it.id in state.favoriteIds }.sortedBy { it.name.lowercase() }.take(3000) }
    // Recents are ordered by their position in recentIds, so the channel at index 0 is listed
    // first.
    val recentItems = remember(state.items, state.recentIds) {
        state.items
            .filter { it.id in state.recentIds }
            .sortedBy { item ->
                val idx = state.recentIds.indexOf(item.id)
                if (idx < 0) Int.MAX_VALUE else idx
            }
            .take(3000)
    }
    // The root row holds this requester so it can take focus on first composition and again after
    // search closes.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    var openMenuId by remember { mutableStateOf<String?>(null) }
    // Set when closing the search should hand focus back to the screen
    var restoreFocusRequested by remember { mutableStateOf(false) }
    val categoryPadding = 12.dp
    // runCatching drops the failure if the requester cannot take focus.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    // Keyed on the flag; setting it back to false lets a later close set it to true again and fire
    // the effect once more.
    LaunchedEffect(restoreFocusRequested) {
        if (restoreFocusRequested) {
            runCatching { focusRequester.requestFocus() }
            restoreFocusRequested = false
        }
    }

    // Passing restoreFocus false is for callers that are changing the view themselves and should
    // not have focus pulled back to the row.
    fun closeSearch(restoreFocus: Boolean = true) {
        searchActive = false
        query = ""
        keyboardController?.hide()
        restoreFocusRequested = restoreFocus
    }

    // Back undoes one layer at a time: first an open channel menu, then an active search, and only
    // then leaves the screen. It always reports the key as handled.
    fun handleBack(): Boolean {
        if (openMenuId != null) {
            openMenuId = null
            return true
        }
        if (searchActive) {
            closeSearch(restoreFocus = true)
            return true
        }
        onBack()
        return true
    }

    Row(
        Modifier.fillMaxSize().background(C.ink).padding(horizontal = S.pad, vertical = S.pad / 2).focusRequester(focusRequester).focusable().onPreviewKeyEvent { event ->
            when (tvNav(event, allowLeftPastEdge = true)) {
                TvNav.Menu -> handleBack()
                // Clear-search is consumed only while search is open; otherwise it passes through
                // to children.
                TvNav.ClearSearch -> if (searchActive) { closeSearch(restoreFocus = true); true } else false
                // The first Left press inside a child section returns focus to the group lane, and
                // a Left press while already in the library section leaves the screen.
                TvNav.Left -> if (focus.section == "library") { onBack(); true } else { focus.section = "library"; focus.lane = "group"; true }
                TvNav.None -> false
                else -> {
                    if (openMenuId != null) {
                        openMenuId = null
                    }
                    focus.section = "library"
                    focus.lane = "group"
                    false
                }
            }
        },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.width(S.left).fillMaxHeight()) {
            Text("Live groups", color = C.textMuted, fontSize = S.small, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 12.dp, bottom = 6.dp))
            // Only the group lane of the library section counts as focused for this column.
            AutoFocusLazyColumn(modifier = Modifier.width(S.left), focused = focus.section == "library" && focus.lane == "group", initialIndex = 0, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                item {
                    // The count covers every LIVE item in the library, not the filtered or capped
                    // list.
                    CategoryButton("All", state.items.count { it.type == "LIVE" }, { selectedGroup = null; showFavorites = false; showRecents = false }, selectedGroup == null && !showFavorites && !showRecents, categoryPadding)
                }
                // The entry stays visible while favorites are being shown, even after the last
                // favorite is removed, so the current view does not lose its button.
                if (favoriteItems.isNotEmpty() || showFavorites) item {
                    CategoryButton("Favorites", favoriteItems.size, { closeSearch(false); selectedGroup = null; showFavorites = true; showRecents = false }, showFavorites, categoryPadding, Modifier.focusRequester(focusRequester))
                }
                if (recentItems.isNotEmpty() || showRecents) item {
                    CategoryButton("Recently played", recentItems.size, { closeSearch(false); selectedGroup = null; showFavorites = false; showRecents = true }, showRecents, categoryPadding)
                }
                // Choosing a group keeps any search query, so search and group filters combine.
                items(liveGroups, key = { it }) { g -> CategoryButton(g, state.items.count { item -> item.type == "LIVE" && item.group == g }, { selectedGroup = g; showFavorites = false; showRecents = false }, selectedGroup == g, categoryPadding) }
                onTvGuide?.let { tvGuideAction -> item {
                    FocusButton("TV guide", tvGuideAction, Modifier.fillMaxWidth())
                } }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Favorites and recents take priority over a selected group in the title.
                Text(when { showFavorites -> "Favorites"; showRecents -> "Recently played"; selectedGroup != null -> selectedGroup ?: "Live"; else -> "Live TV" }, color = C.text, fontWeight = FontWeight.Bold, fontSize = S.page, modifier = Modifier.weight(1f))
                // The sort toggle is shown only for the filtered list, because favorites and
                // recents have their own fixed order.
                if (!showFavorites && !showRecents) {
                    val label = when (providerSortMode) {
                        "Alphabetical" -> "A–Z"
                        "Past EPG shows last" -> "Past EPG last"
                        else -> "Provider order"
                    }
                    // Each press moves to the next mode: Provider order, then Alphabetical, then
                    // Past EPG shows last, then back to the start.
                    FocusButton(label, onClick = {
                        providerSortMode = when (providerSortMode) {
                            "Provider order" -> "Alphabetical"
                            "Alphabetical" -> "Past EPG shows last"
                            else -> "Provider order"
                        }
                    }, modifier = Modifier.padding(end = 8.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp), tint = C.control)
                }
                if (searchActive) {
                    Box(Modifier.width(S.search)) { TvSearchField(query, { query = it }, onClose = { closeSearch(restoreFocus = true) }, onKeyboardDone = { closeSearch(restoreFocus = true) }, focused = focus.section == "library" && focus.lane == "search", enabled = true) }
                } else {
                    // The button only opens the search field; focus moves to it through the search
                    // lane of TvFocusState.
                    FocusButton("🔎 Search", { searchActive = true }, modifier = Modifier.padding(end = 8.dp), focused = focus.section == "library" && focus.lane == "search", enabled = true, tint = C.control)
                }
                Text("${filtered.size} channels", color = C.textMuted, fontSize = S.small)
            }
            // Favorites win over recents, and the filtered list is used only when neither is
            // chosen.
            val channels = if (showFavorites) favoriteItems else if (showRecents) recentItems else filtered
            if (channels.isEmpty()) {
                // The message depends only on whether a query is typed, not on which view is
                // active.
                Text(if (query.isBlank()) "No channels in this group" else "No channels match search", color = C.textMuted, fontSize = S.body, modifier = Modifier.padding(24.dp))
            } else {
                // Selecting a channel closes any open menu before playback starts. The favorites
                // callback switches the left column to the favorites view.
                TvChannelColumn(channels = channels, state = state, focus = focus, size = size, currentTimeMs = 0L, onSelect = { openMenuId = null; startChannel(state, it) }, onOpenMenu = { item -> openMenuId = item.id }, onToggleFavorite = { item -> toggleFavorite(state, item.id) }, onOpenFavorites = { selectedGroup = null; showFavorites = true; showRecents = false }, menuItemId = openMenuId, onCloseMenu = { openMenuId = null }, emptyText = if (query.isBlank()) "No channels in this group" else "No channels match search", providerSortMode = providerSortMode)
            }
        }
        Column(Modifier.width(S.right).fillMaxHeight()) {
            // The panel shows the selected channel if it is in the filtered list; otherwise it
            // shows the first filtered channel that has an EPG key.
            val heroItem = filtered.find { it.id == state.selected } ?: filtered.firstOrNull { it.id in state.epg }
            heroItem?.let { NowNextPanel(state, it, focus, size) } ?: Text("Select a channel to see what's on.", color = C.textMuted, fontSize = S.body, modifier = Modifier.padding(18.dp))
        }
    }
}

/**
 * Blank group names are dropped, and groups are ordered as in the left column: "---" first, then
 * "--", then by lowercase name without the prefix. Each pair holds a group name and its items in
 * input order.
 */
internal fun groupItems(items: List<LibraryItem>) = items.groupBy { it.group }.filter { it.key.isNotBlank() }.map { it.key to it.value }.sortedWith(compareBy<Pair<String, List<LibraryItem>>> { it.first.startsWith("---").not() }.thenBy { it.first.startsWith("--").not() }.thenBy { it.first.removePrefix("---").removePrefix("--").trim().lowercase() })

@Composable
private fun CategoryButton(label: String, count: Int, onClick: () -> Unit, selected: Boolean, horizontalPadding: Dp, modifier: Modifier = Modifier) {
    // The highlight color marks the active category, and every other category uses the border
    // color.
    val tint = if (selected) C.primary else C.border
    FocusButton(text = "$label  · $count", onClick = onClick, modifier = modifier.fillMaxWidth(), selected = { selected }, textAlign = TextAlign.Start, contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 8.dp), tint = tint)
}
