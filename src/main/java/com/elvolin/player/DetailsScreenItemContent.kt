/*
 * Draws the episode row at index i as a Surface that highlights while it has focus, and sends
 * selection through two action objects built from the caller's callbacks. A remembered focused
 * flag is set by onFocusChanged. That one flag drives the container color, content color and
 * border, so all three change in the same recomposition. The select action wraps the download and
 * play callbacks together with progress, ordered and downloadMode, and the alternate action wraps
 * toggle. Both go to mediaSelection, and its modifier is chained after the focus modifier.
 * EpisodeRow draws the row body.
 */
package com.elvolin.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun DetailsScreenItemContent(
    items: List<LibraryItem>,
    i: Int,
    downloadMode: MutableState<Boolean>,
    download: (List<LibraryItem>) -> Unit,
    play: (LibraryItem, Long, List<LibraryItem>) -> Unit,
    progress: List<WatchProgress>,
    ordered: List<LibraryItem>,
    toggle: (LibraryItem) -> Unit,
    tv: Boolean,
    details: MutableState<MediaDetails>,
    libraryItem: LibraryItem,
    favorites: Set<String>,
) {
    // Throws IndexOutOfBoundsException when i is outside the bounds of items, before any state is
    // remembered.
    val item = items[i]
    var focused by remember { mutableStateOf(false) }
    val focusGain: (FocusState) -> Unit = { focused = it.isFocused }
    val focusModifier = Modifier.fillMaxWidth().onFocusChanged(focusGain)
    val select = EpisodeClickAction(download, item, play, progress, ordered, downloadMode)
    val alternate = EpisodeToggleAction(toggle, item)
    val finalModifier = focusModifier.then(mediaSelection(select, alternate))
    val shape = RoundedCornerShape(5.dp)
    val containerColor = if (focused) Color(0xFF005D60) else Color.Transparent
    val contentColor = if (focused) Color.White else MaterialTheme.colorScheme.onSurface
    Surface(
        modifier = finalModifier,
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        border = if (focused) BorderStroke(3.dp, Color(0xFF15CDCA)) else null,
        content = { EpisodeRow(item, tv, details, libraryItem, i, favorites, progress) },
    )
}
