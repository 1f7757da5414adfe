/*
 * Renders one entry of the downloads list for a lazy-list index. A row with no offline entry is
 * drawn as a small heading. A row with an entry gets a focus requester, kept per item id in the
 * caller's shared map, and a focus flag that switches the surface's fill, text colour and border.
 * The row's body is handed to DownloadRowSurfaceContent with the callbacks, the focus flag and the
 * shared section and delete states.
 */
package com.elvolin.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DownloadItemsIndexedContent(
    private val items: List<DownloadRow>,
    private val requesters: MutableMap<String, FocusRequester>,
    private val tv: Boolean,
    private val play: (LibraryItem) -> Unit,
    private val pause: (String) -> Unit,
    private val resume: (String) -> Unit,
    private val retry: (OfflineEntry) -> Unit,
    private val sectionState: MutableState<String>,
    private val deleteState: MutableState<OfflineEntry?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val row = items[index]
        val entry = row.entry
        // A null entry marks a section heading, so it shows only the row's heading text and needs
        // no focus handling.
        if (entry == null) {
            Text(
                row.heading,
                Modifier.padding(top = 10.dp, bottom = 4.dp),
                fontSize = 13.sp,
            )
            // Returning here keeps heading rows out of the requesters map.
            return
        }
        // getOrPut reuses the requester already stored under this item id, so it survives
        // recomposition, and rows with the same id share one requester.
        val requester: FocusRequester = requesters.getOrPut(entry.meta.item.id) { FocusRequester() }
        // This flag is remembered per call site, starts false and is also passed on to the row
        // content.
        val focused: MutableState<Boolean> = remember { mutableStateOf(false) }
        // Each focus change writes the flag, and reading it below makes the surface recompose with
        // the new colours.
        val rowModifier: Modifier = Modifier.fillMaxWidth().onFocusChanged { state ->
            focused.value = state.isFocused
        }
        val isFocused: Boolean = focused.value
        // Only the focused state gets a fill and a 2 dp border; unfocused rows are transparent,
        // borderless and use the theme's onSurface colour.
        Surface(modifier = rowModifier, shape = RoundedCornerShape(5.dp), color = if (isFocused) Color(0xFF123D46) else Color.Transparent, contentColor = if (isFocused) Color.White else MaterialTheme.colorScheme.onSurface, tonalElevation = 0.dp, shadowElevation = 0.dp, border = if (isFocused) BorderStroke(2.dp, Color(0xFF15CDCA)) else null, content = {
            DownloadRowSurfaceContent(
                    tv,
                    entry,
                    play,
                    pause,
                    entry.meta.item.id,
                    resume,
                    retry,
                    requester,
                    sectionState,
                    focused,
                    deleteState,
                )()
        },)
    }
}
