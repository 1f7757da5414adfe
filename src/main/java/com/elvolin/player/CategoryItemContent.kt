package com.elvolin.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

@Composable
private fun LazyItemScope.CategoryItemContent(
    items: List<String>,
    categoryDelegate: MutableState<String?>,
    onlyFavoritesDelegate: MutableState<Boolean>,
    onlyRecentDelegate: MutableState<Boolean>,
    countWidth: Dp,
    countsDelegate: State<Map<String, Int>>,
    index: Int,
) {
    val category = items[index]
    // A category missing from the counts map shows 0.
    val itemCount = countsDelegate.value[category] ?: 0
    // Keyed on the delegates and the category, so the click lambda is rebuilt only when one of
    // them changes.
    val selectCategory = remember(categoryDelegate, category, onlyFavoritesDelegate, onlyRecentDelegate) {
        {
            // Picking a category also leaves favorites and recent mode, so the category list is
            // shown unfiltered by them.
            categoryDelegate.value = category
            onlyFavoritesDelegate.value = false
            onlyRecentDelegate.value = false
        }
    }
    CategoryButton(
        category = category,
        count = itemCount,
        onClick = selectCategory,
        selected = categoryDelegate.value == category && !onlyFavoritesDelegate.value && !onlyRecentDelegate.value,
        countWidth = countWidth,
    )
}
