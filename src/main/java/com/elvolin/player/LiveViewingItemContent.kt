/*
 * Draws one row of a lazy channel list for index i, using the list, selection, full-screen, error
 * and clock state shared by every row built from the same instance. Focus changes set a per-row
 * flag that picks the border width, border colour and background, and the flag is also passed to
 * ChannelRowContent. Key events go first to a PreviewKeyHandler, and choosing or favouriting the
 * row goes through mediaSelection with actions built from the item. The row whose id matches the
 * selected item gets the shared focus requester.
 */
package com.elvolin.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

internal class LiveViewingItemContent(
    private val items: List<LibraryItem>,
    private val focus: FocusRequester,
    private val toggleFavorite: (LibraryItem) -> Unit,
    private val selected: MutableState<LibraryItem?>,
    private val fullScreen: MutableState<Boolean>,
    private val previewFocus: FocusRequester,
    private val error: MutableState<String>,
    private val favorites: Set<String>,
    private val epgEnabled: Boolean,
    private val guideIndex: State<GuideIndex?>,
    private val now: MutableLongState,
) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val item = items[i]
        // Remembered per row so the focus flag survives recomposition; FocusChangeHandler writes
        // it and the styling below reads it.
        val focused = remember { mutableStateOf(false) }
        // Compares ids, so a different object with the same id still counts as active; with
        // nothing selected no row is active.
        val active = item.id == selected.value?.id
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (tvLayout()) 40.dp else 48.dp)
                .then(if (active) Modifier.focusRequester(focus) else Modifier)
                .focusProperties {
                    // Focus cannot leave this row downward by directional navigation.
                    down = FocusRequester.Cancel
                }
                .onPreviewKeyEvent(
                    remember(scope) {
                        // Remembered per scope so the handler is rebuilt only when the item scope
                        // changes.
                        PreviewKeyHandler(
                            scope,
                            fullScreen,
                            previewFocus,
                        )
                    },
                )
                .onFocusChanged(remember { FocusChangeHandler(focused) })
                .then(
                    mediaSelection(
                        remember(item) {
                            // Rebuilt only when the row's item changes.
                            ChannelSelectAction(item, selected, fullScreen, error)
                        },
                        remember(toggleFavorite, item) {
                            ToggleFavoriteAction(toggleFavorite, item)
                        },
                    ),
                ),
            shape = RectangleShape,
            border = BorderStroke(if (focused.value) 3.dp else 1.dp, if (focused.value) Color(0xFF15CDCA) else MaterialTheme.colorScheme.outline),
            color = if (focused.value) Color(0xFF005D60) else if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        ) { ChannelRowContent(item, favorites, epgEnabled, focused, guideIndex, now) }
    }
}
