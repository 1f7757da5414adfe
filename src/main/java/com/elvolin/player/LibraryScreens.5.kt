package com.elvolin.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.withFrameNanos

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
    showTitles: Boolean = false,
    loading: Boolean = false,
) {
    val grid = rememberLazyGridState()
    val rememberedLastItem = rememberSaveable { mutableStateOf<String?>(null) }
    val itemFocus = remember { mutableMapOf<String, FocusRequester>() }
    val favoriteTarget = remember { mutableStateOf<String?>(null) }
    val removedTarget = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(items, favoriteTarget.value, removedTarget.value, loading) {
        // Pending targets are left untouched while loading, so focus is moved only after the list
        // settles.
        if (loading) return@LaunchedEffect
        val itemId = favoriteTarget.value
        val removedId = removedTarget.value
        // Wait until the removed item is gone from the list.
        val removedStillListed = removedId != null && items.any { it.id == removedTarget.value }
        // Targets stay set while the removed item is still listed, so this effect runs again once
        // `items` changes without it.
        if (removedStillListed) return@LaunchedEffect
        if (tv && itemId != null) {
            val targetIndex = items.indexOfFirst { it.id == itemId }
            // If the target id is gone from a non-empty list, focus stays put and both targets are
            // cleared below.
            if (targetIndex < 0) {
                if (items.isEmpty()) {
                    // Wait one frame so the new layout exists before focus is requested.
                    withFrameNanos {}
                    // `requestFocus` throws when the requester is not attached to a node, so
                    // failures are ignored.
                    runCatching { emptyFocus?.requestFocus() }
                    favoriteTarget.value = null
                    removedTarget.value = null
                    return@LaunchedEffect
                }
            } else {
                // Scroll only when the target is not already laid out, avoiding a jump for visible
                // items.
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
    // Runs once on entry; `rememberedLastItem` survives via `rememberSaveable`, restoring the last
    // item's position and focus.
    LaunchedEffect(Unit) {
        val rememberedIndex = items.indexOfFirst { it.id == rememberedLastItem.value }
        if (tv && rememberedIndex >= 0) {
            grid.scrollToItem(rememberedIndex)
            withFrameNanos {}
            runCatching { itemFocus[rememberedLastItem.value]?.requestFocus() }
        }
    }
    // Keyed on emptiness, so it reruns only when the list switches between empty and non-empty.
    LaunchedEffect(items.isEmpty()) {
        if (tv && items.isEmpty()) {
            withFrameNanos {}
            runCatching { emptyFocus?.requestFocus() }
        }
    }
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
            gridContent(items, itemFocus, rememberedLastItem, play, showTitles, favorites, toggleFavorite, removedTarget, favoriteTarget, tv, this)
        }
    }
}
