package com.elvolin.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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
    // MPV pick mode takes priority over every other route, Live TV included, but only while an MPV
    // callback is supplied.
    if (pickMpvMode.value && onOpenInMpv != null) {
        onOpenInMpv(item)
    } else if (item.section == "Live TV" && onOpenLiveTv != null) {
        // Recently played wins over Favorites, and both win over the selected group. A null group
        // is reported as "All channels".
        val groupName = when {
            showRecentlyPlayed.value -> "Recently played"
            showFavorites.value -> "Favorites"
            else -> selectedChannelGroup.value ?: "All channels"
        }
        // A null visible list is passed on as empty, so callees never receive null.
        onOpenLiveTv(item, visibleItems ?: emptyList(), groupName)
    } else if (onOpenSeries != null) {
        // When a series callback exists, every non-Live TV item goes through it, so onOpenItem
        // runs only when onOpenSeries is null.
        onOpenSeries(item, visibleItems ?: emptyList())
    } else {
        onOpenItem(item)
    }
}

fun closeSortDialog(showSortDialog: MutableState<Boolean>) {
    showSortDialog.value = false
}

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
        // "Recently added" is offered only when at least one item has a positive addedAt.
        val options = listOf("Provider order", "Title A–Z", "Title Z–A") +
            if (items.any { it.addedAt > 0L }) listOf("Recently added") else emptyList()
        options.forEach { option ->
            FocusButton(
                text = option,
                onClick = remember(selectedSort, option) {
                    {
                        selectedSort.value = option
                        // Picking an option also closes the dialog.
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
        text = "Close",
        onClick = remember { { showSortDialog.value = false } }
    )
}

@Composable
private fun CategoryButton(
    text: String,
    index: Int,
    onClick: () -> Unit,
    selected: Boolean,
    width: Dp,
    modifier: Modifier = Modifier
) {
    val focused = remember { mutableStateOf(false) }
    // A zero minimum interactive size keeps the button at exactly 48dp instead of padding it up to
    // the touch-target minimum.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier
                .fillMaxWidth()
                .height(48.dp)
                .onFocusChanged { focused.value = it.isFocused },
            shape = RectangleShape,
            border = BorderStroke(
                width = if (focused.categoryButtonFocused()) 3.dp else 1.dp,
                color = if (focused.categoryButtonFocused()) Color(0xFF15CDCA)
                else MaterialTheme.colorScheme.outline
            ),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (focused.categoryButtonFocused()) Color(0xFF15CDCA)
                else if (selected) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surface
            ),
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
        ) {
            categoryButtonContent(text, index, width, focused, this)
        }
    }
}

private fun MutableState<Boolean>.categoryButtonFocused(): Boolean = value
