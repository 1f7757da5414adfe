/*
 * Renders one programme row of a lazy list. The row looks up its Programme by index and wraps it
 * in a full-width RemoteReadPanel, which shows ProgrammeDetails. Only row 0 gets programmeFocus,
 * so that requester always targets the list's top row. Each row sends its preview key events to a
 * ProgrammeRowKeyHandler built for that index.
 */
package com.elvolin.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import java.text.SimpleDateFormat
import java.util.Locale

internal class IndexedProgrammeItem(
    private val items: List<Programme>,
    private val programmeFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val channels: List<LibraryItem>,
    private val previewFocus: FocusRequester,
    private val selected: MutableState<LibraryItem?>,
    private val focus: FocusRequester,
    private val now: MutableLongState,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws here, before anything is drawn.
        val programme = items[index]
        // A new 24-hour hours:minutes formatter in the default locale is made on each call, so no
        // instance is shared between rows.
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        RemoteReadPanel(
            Modifier.fillMaxWidth().then(
                        if (index == 0) Modifier.focusRequester(programmeFocus) else Modifier,
                    )
                .onPreviewKeyEvent(
                    remember(scope, listState, channels, index) {
                        ProgrammeRowKeyHandler(
                            index = index,
                            previewFocus = previewFocus,
                            scope = scope,
                            listState = listState,
                            channels = channels,
                            selected = selected,
                            focus = focus,
                        )
                    },
                ),
        ) {
            // The current formatter, programme and now state are handed to ProgrammeDetails each
            // time the row composes.
            with(ProgrammeDetails(format = format, programme = programme, now = now)) { invoke() }
        }
    }
}
