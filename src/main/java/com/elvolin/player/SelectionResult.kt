/*
 * Filters items by the chosen category and a case-insensitive title search, then sorts the result
 * by the chosen order.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState

private suspend fun selectionResult(
    selectedItems: List<LibraryItem>,
    category: MutableState<String?>,
    search: MutableState<String>,
    order: MutableState<String>,
): List<LibraryItem> {
    val selectedCategory = category.value
    val selectedSearch = search.value
    // When no category is set and the search is blank, the list is passed on unfiltered.
    val base = if (selectedCategory == null && selectedSearch.isBlank()) {
        selectedItems
    } else {
        selectedItems.filter { item ->
            (selectedCategory == null || item.category == selectedCategory) &&
                item.title.contains(selectedSearch, ignoreCase = true)
        }
    }
    return sortedLibrary(base, order.value)
}
