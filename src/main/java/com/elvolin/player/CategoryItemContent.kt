/*
 * Renders one category entry of a lazy list as a button with its item count, which is zero when
 * counts has no entry for the category.
 */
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
    selectedCategory: MutableState<String?>,
    onlyFavorites: MutableState<Boolean>,
    onlyRecent: MutableState<Boolean>,
    countWidth: Dp,
    counts: State<Map<String, Int>>,
    index: Int,
) {
    val category = items[index]
    val itemCount = counts.value[category] ?: 0
    // Keyed on the state holders and the category, so recompositions reuse one click lambda; a
    // click picks this category and turns off favorites and recent mode.
    val selectCategory = remember(selectedCategory, category, onlyFavorites, onlyRecent) {
        {
            selectedCategory.value = category
            onlyFavorites.value = false
            onlyRecent.value = false
        }
    }
    // Shown as selected only while this category is chosen and both other modes are off.
    CategoryButton(
        category = category,
        count = itemCount,
        onClick = selectCategory,
        selected = selectedCategory.value == category && !onlyFavorites.value && !onlyRecent.value,
        countWidth = countWidth,
    )
}
