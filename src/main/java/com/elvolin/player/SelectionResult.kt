package com.elvolin.player

import androidx.compose.runtime.MutableState

private suspend fun selectionResult(
    selectedItems: List<LibraryItem>,
    categoryDelegate: MutableState<String?>,
    searchDelegate: MutableState<String>,
    orderDelegate: MutableState<String>,
): List<LibraryItem> {
    val selectedCategory = categoryDelegate.value
    val selectedSearch = searchDelegate.value
    // With no category and a blank search, every item passes unfiltered.
    val base = if (selectedCategory == null && selectedSearch.isBlank()) {
        selectedItems
    } else {
        // A null category matches any item; the title match is a case-insensitive substring.
        selectedItems.filter { item ->
            (selectedCategory == null || item.category == selectedCategory) &&
                item.title.contains(selectedSearch, ignoreCase = true)
        }
    }
    return sortedLibrary(base, orderDelegate.value)
}
