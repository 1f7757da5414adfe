/*
 * Draws a category home screen and a library browser with a searchable media grid, built for
 * arrow-key focus navigation. CategoryHome sizes four category cards from the space it is given,
 * lays them out as one row or two rows, and reports the picked category id through onPick.
 * LibraryBrowser holds the search text and the name of the focused card, draws the toolbar, and
 * passes items, query and a focus requester to MediaGrid. MediaGrid filters by query, counts
 * repeated titles from grouped, scrolls back to the last played item, and reports focus changes
 * back through onFocused.
 */
package com.elvolin.player

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DeviceHub
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage

/**
 * One category card. id is what onPick receives, en and ar are the label pair handed to pick, and
 * icon is the drawable resource shown on the card.
 */
private data class CategorySpec(val id: String, val en: String, val ar: String, @DrawableRes val icon: Int)

/**
 * Order matters. The first entry requests initial focus in both layouts, and in the compact layout
 * the first two entries form the top row while the rest form the bottom row.
 */
private val categorySpecs = listOf(
    CategorySpec("movies", "Movies", "أفلام", R.drawable.ic_category_movies),
    CategorySpec("music", "Music", "موسيقى", R.drawable.ic_category_music),
    CategorySpec("photos", "Photos", "صور", R.drawable.ic_category_photos),
    CategorySpec("installed", "APKs", "تطبيقات", R.drawable.ic_category_apps)
)

/**
 * Measures the space left after the padding and picks a layout. Below 1100dp wide it shows two
 * rows of two cards, otherwise one row of four. Card and icon sizes are derived from maxWidth and
 * maxHeight, and every card calls onPick with its spec id.
 */
@Composable
fun CategoryHome(onPick: (String) -> Unit, modifier: Modifier = Modifier) {
    val lang = LocalLibraryText.current
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 28.dp, vertical = 24.dp)
    ) {
        // Example: 1000dp available gives the compact layout with cardWidth (1000-12)/2 = 494dp,
        // while 1400dp gives one row with (1400-36)/4 = 341dp.
        val compact = maxWidth < 1100.dp
        val gap = 12.dp
        val cardWidth = if (compact) (maxWidth - gap) / 2 else (maxWidth - gap * 3) / 4
        // The height is a third of the available height clamped to 92..124dp. A 300dp height gives
        // 102dp, and a 500dp height gives 170dp, clamped to 124dp.
        val cardHeight = (maxHeight * 0.34f).coerceIn(92.dp, 124.dp)
        // Uses the smaller card side. For example, min(494, 102) * 0.42 = 42.84dp, which is inside
        // the 30..46dp clamp.
        val iconSize = (minOf(cardWidth, cardHeight) * 0.42f).coerceIn(30.dp, 46.dp)
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            if (compact) {
                Column(
                    modifier = Modifier.wrapContentWidth().wrapContentHeight(),
                    verticalArrangement = Arrangement.spacedBy(gap)
                ) {
                    Row(
                        modifier = Modifier.wrapContentWidth().wrapContentHeight(),
                        horizontalArrangement = Arrangement.spacedBy(gap)
                    ) {
                        // Only index 0 of the top row passes true, so exactly one card asks for
                        // initial focus. The drop(2) row below always passes false.
                        categorySpecs.take(2).forEachIndexed { index, spec ->
                            CategoryButton(pick(lang, spec.en, spec.ar), spec.icon, { onPick(spec.id) }, index == 0, iconSize, Modifier.size(width = cardWidth, height = cardHeight))
                        }
                    }
                    Row(
                        modifier = Modifier.wrapContentWidth().wrapContentHeight(),
                        horizontalArrangement = Arrangement.spacedBy(gap)
                    ) {
                        categorySpecs.drop(2).forEach { spec ->
                            CategoryButton(pick(lang, spec.en, spec.ar), spec.icon, { onPick(spec.id) }, false, iconSize, Modifier.size(width = cardWidth, height = cardHeight))
                        }
                    }
                }
            } else {
                Row(
                    modifier = Modifier.wrapContentSize(),
                    horizontalArrangement = Arrangement.spacedBy(gap)
                ) {
                    categorySpecs.forEachIndexed { index, spec ->
                        CategoryButton(pick(lang, spec.en, spec.ar), spec.icon, { onPick(spec.id) }, index == 0, iconSize, Modifier.size(width = cardWidth, height = cardHeight))
                    }
                }
            }
        }
    }
}

/**
 * A focusable card that shows only an icon, with label used solely as its content description. Its
 * background and border follow the focused flag, which onFocusChanged keeps in sync.
 */
@Composable
private fun CategoryButton(label: String, @DrawableRes icon: Int, onClick: () -> Unit, requestInitialFocus: Boolean, iconSize: Dp, modifier: Modifier = Modifier) {
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    // The effect is keyed on Unit, so it runs once when the card enters composition. runCatching
    // drops any exception from requestFocus, for example when the requester is not yet attached,
    // so the app does not crash.
    if (requestInitialFocus) {
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    }
    Surface(
        onClick = onClick,
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        Key.DirectionDown -> { focusManager.moveFocus(FocusDirection.Down); true }
                        Key.DirectionUp -> { focusManager.moveFocus(FocusDirection.Up); true }
                        Key.DirectionLeft -> { focusManager.moveFocus(FocusDirection.Left); true }
                        Key.DirectionRight -> { focusManager.moveFocus(FocusDirection.Right); true }
                        else -> false
                    }
                } else false
            },
        shape = MaterialTheme.shapes.large,
        color = if (focused) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(if (focused) 2.dp else 1.dp, if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The focused card tints its icon with the primary color. Unfocused cards use
            // onSurfaceVariant.
            Icon(painterResource(icon), contentDescription = label, tint = if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(iconSize))
        }
    }
}

/**
 * Lays out a header row (back, title, status line, optional photo filter chips, search, caller
 * actions, storage and refresh buttons) above MediaGrid. It then adds an optional Show more button
 * and the caller's footer. Search and focus-caption state live here, while loading, filtering of
 * the source list and playback belong to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryBrowser(
    title: String,
    items: List<LibraryItem>,
    newIds: Set<String> = emptySet(),
    loading: Boolean,
    onRefresh: (String) -> Unit,
    onPlay: (LibraryItem) -> Unit,
    onBack: () -> Unit,
    grouped: List<LibraryItem> = emptyList(),
    onShowMore: (() -> Unit)? = null,
    onDeviceResume: () -> Unit,
    toolbarActions: @Composable RowScope.() -> Unit = {},
    footer: @Composable () -> Unit = {},
    onPhotoFilterChange: (String) -> Unit = {},
    photoFilters: List<String> = emptyList(),
    photoFilter: String = "all"
) {
    val lang = LocalLibraryText.current
    // rememberSaveable keeps the typed query across configuration changes. focusedName below uses
    // plain remember, so it is lost on recreation.
    var query by rememberSaveable { mutableStateOf("") }
    var focusedName by remember { mutableStateOf("") }
    // Handed to MediaGrid, which attaches it to the first visible card.
    val gridFocus = remember { FocusRequester() }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = pick(lang, "Back", "رجوع")) }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(top = 6.dp))
                // The loading indicator takes precedence over the focused item's name. The name
                // appears only when not loading and after some card has reported focus.
                if (loading) {
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(pick(lang, "Updating...", "جاري التحديث..."), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                } else if (focusedName.isNotEmpty()) {
                    Text(focusedName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
                }
                // Chips appear only when the caller supplies filters. The chip whose string equals
                // photoFilter is shown as selected, and tapping one reports its string through
                // onPhotoFilterChange.
                if (photoFilters.isNotEmpty()) {
                    LazyRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(photoFilters, key = { it }) { filter ->
                            FilterChip(selected = filter == photoFilter, onClick = { onPhotoFilterChange(filter) }, label = { Text(uiText(filter)) })
                        }
                    }
                }
            }
            // Only updates the local query. The actual filtering happens inside MediaGrid, keyed
            // on this value.
            CompactSearch(query, { query = it }, "Search", Modifier.width(260.dp))
            toolbarActions()
            IconButton(onClick = onDeviceResume, modifier = Modifier.padding(end = 24.dp)) {
                Icon(Icons.Default.DeviceHub, contentDescription = pick(lang, "Storage & backups", "التخزين والنسخ الاحتياطية"), modifier = Modifier.size(28.dp))
            }
            // The refresh callback receives the screen title, not an item.
            IconButton(onClick = { onRefresh(title) }) { Icon(Icons.Default.Refresh, contentDescription = pick(lang, "Refresh", "تحديث"), modifier = Modifier.size(28.dp)) }
        }
        Spacer(Modifier.height(10.dp))
        // A non-empty photoFilters list switches the grid to square cards. Auto-focus of the first
        // card is enabled only while not loading.
        MediaGrid(items, newIds, loading, onPlay, { focusedName = it.displayName }, Modifier.weight(1f), grouped, query, gridFocus, photoFilters.isNotEmpty(), !loading)
        // The Show more button appears only when a callback is supplied.
        if (onShowMore != null) { OutlinedButton(onClick = onShowMore, Modifier.align(Alignment.CenterHorizontally).padding(8.dp), shape = RoundedCornerShape(12.dp)) { Icon(Icons.Default.Refresh, null); Spacer(Modifier.width(8.dp)); Text(uiText("Show more")) } }
        footer()
    }
}

/**
 * Filters items by display name, then shows a spinner, a No items message, or an adaptive grid of
 * cards. Each card shows a thumbnail, an optional info pill, an optional NEW badge and a label.
 * The label gains an episode count when several grouped entries share its title, and the name of
 * the focused card is repeated as a caption below the grid.
 */
@Composable
private fun MediaGrid(
    items: List<LibraryItem>,
    newIds: Set<String>,
    loading: Boolean,
    onPlay: (LibraryItem) -> Unit,
    onFocused: (LibraryItem) -> Unit,
    modifier: Modifier = Modifier,
    grouped: List<LibraryItem> = emptyList(),
    query: String = "",
    firstFocusRequester: FocusRequester? = null,
    squareCards: Boolean = false,
    autoFocus: Boolean = false
) {
    val lang = LocalLibraryText.current
    // focusedId drives the caption under the grid, lastPlayedId is used to scroll back after the
    // list changes, and selectedId keeps a border on the last clicked card. All three survive
    // recreation through rememberSaveable.
    var focusedId by rememberSaveable { mutableStateOf("") }
    var lastPlayedId by rememberSaveable { mutableStateOf("") }
    var selectedId by rememberSaveable { mutableStateOf("") }
    val filteredItems = remember(items, query) {
        // A blank query returns the caller's list unchanged. Otherwise the match is a
        // case-insensitive substring test, so "star" keeps "Lone Star".
        if (query.isBlank()) items else items.filter { it.displayName.contains(query, ignoreCase = true) }
    }
    // Number of grouped entries sharing a title, shown as "title · N episodes" on the card.
    val groupCounts = remember(grouped) { grouped.groupingBy { it.displayName }.eachCount() }
    val gridState = rememberLazyGridState()
    // Runs whenever the filtered list changes, such as new items or a new query. It scrolls to the
    // last played item if that item is still present, and otherwise leaves the scroll position
    // alone.
    LaunchedEffect(filteredItems) {
        val index = filteredItems.indexOfFirst { it.id == lastPlayedId }
        if (index >= 0) gridState.scrollToItem(index)
    }
    // Keyed on the first item's id, so focus is requested again whenever a different item becomes
    // first. Exceptions from requestFocus are dropped, as in CategoryButton.
    if (autoFocus && firstFocusRequester != null) {
        LaunchedEffect(filteredItems.firstOrNull()?.id) { runCatching { firstFocusRequester.requestFocus() } }
    }
    Column(modifier) {
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            when {
                loading -> CircularProgressIndicator()
                filteredItems.isEmpty() -> Text(uiText("No items"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> LazyVerticalGrid(GridCells.Adaptive(minSize = 150.dp), modifier = Modifier.fillMaxSize(), state = gridState, contentPadding = PaddingValues(10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keys are item ids, so the per-card focused state and the animation follow an
                    // item when the list reorders.
                    items(filteredItems, key = { it.id }) { item ->
                        var focused by remember { mutableStateOf(false) }
                        val scale by animateFloatAsState(
                            targetValue = if (focused) 1.05f else 1f,
                            animationSpec = tween(durationMillis = 120),
                            label = "mediaCardScale"
                        )
                        // Example: if grouped holds three entries named "Show X", the label
                        // becomes "Show X · 3 episodes". A count of 1, or a title missing from
                        // grouped, leaves the plain displayName.
                        val groupCount = groupCounts[item.displayName] ?: 0
                        val label = if (groupCount > 1) formatGroupedTitle(item.displayName, groupCount, lang) else item.displayName
                        val locationText = previewOrDuration(item)
                        Card(Modifier
                            .then(if (firstFocusRequester != null && item == filteredItems.firstOrNull()) Modifier.focusRequester(firstFocusRequester) else Modifier)
                            .scale(scale)
                            // Keeps D-pad Down inside the grid while a scan is running.
                            .onPreviewKeyEvent { event -> loading && event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown }
                            .onFocusChanged {
                                // Gaining focus records the id for the caption and calls
                                // onFocused, which in LibraryBrowser updates the header name.
                                // Losing focus only clears the local flag, so the caption keeps
                                // the last focused item.
                                focused = it.isFocused
                                if (it.isFocused) {
                                    focusedId = item.id
                                    onFocused(item)
                                }
                            }
                            .then(if (focused || selectedId == item.id) Modifier.border(3.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp)) else Modifier)
                            .then(if (focused) Modifier.zIndex(1f) else Modifier), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(if (focused) 6.dp else 1.dp)) {
                            // Selection and last-played state are set before onPlay. This lets the
                            // grid scroll back to this item when the list is recomposed later.
                            Column(Modifier.clickable {
                                selectedId = item.id
                                lastPlayedId = item.id
                                onPlay(item)
                            }) {
                                // Square thumbnails are used for photos. Otherwise the width is
                                // 0.62 of the height, giving a portrait card.
                                Box(Modifier.fillMaxWidth().aspectRatio(if (squareCards) 1f else 0.62f)) {
                                    AsyncImage(item.thumbUri, label, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                    // The pill is shown only when previewOrDuration returns
                                    // non-blank text, even for app items whose pill would show a
                                    // title.
                                    if (locationText.isNotBlank()) {
                                        // Items carrying app metadata show the app title instead of the location while not focused.
                                        val isApp = !item.appTitle.isNullOrBlank() || !item.appActivity.isNullOrBlank()
                                        // A null or blank appTitle, as on an item that counts as
                                        // an app only through appActivity, shows displayName.
                                        val channel = if (isApp && !focused) {
                                            item.appTitle?.takeIf { it.isNotBlank() } ?: item.displayName
                                        } else {
                                            locationText
                                        }
                                        MediaChannelPill(channel, live = false, favorite = item.favorite, showFavoriteIcon = false, modifier = Modifier.align(Alignment.TopEnd).padding(5.dp))
                                    }
                                    // The badge appears only for ids the caller lists in newIds.
                                    if (newIds.contains(item.id)) Text(uiText("NEW"), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall, modifier = Modifier.align(Alignment.TopStart).padding(7.dp).background(MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 5.dp))
                                }
                                Text(label, Modifier.padding(horizontal = 10.dp, vertical = 7.dp), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
        // Looked up in the filtered list, so the caption disappears when the focused item is
        // filtered out by the search.
        val focusedItem = filteredItems.firstOrNull { it.id == focusedId }
        if (focusedItem != null) {
            Text(focusedItem.displayName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
        }
    }
}

/**
 * LibraryLang.AR gets the Arabic suffix and every other value gets "episodes". For example, ("Show
 * X", 3, AR) returns "Show X · 3 حلقة".
 */
private fun formatGroupedTitle(title: String, count: Int, lang: LibraryLang): String {
    val suffix = if (lang == LibraryLang.AR) "حلقة" else "episodes"
    return "$title · $count $suffix"
}
