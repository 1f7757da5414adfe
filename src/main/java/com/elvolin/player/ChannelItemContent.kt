/*
 * Renders one row of a lazy channel list as a focusable button for the given index. invoke reads
 * items[index], marks the row as selected when its id matches selected, and gives only that row
 * channelFocus so focus can be requested there. Every row routes previewed key events to a handler
 * built from the schedule list state and the programme and watch focus requesters.
 */
package com.elvolin.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope

internal class ChannelItemContent(
    private val items: List<LibraryItem>,
    private val selectedId: MutableState<String?>,
    private val selected: LibraryItem?,
    private val channelFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val scheduleScroll: LazyListState,
    private val schedule: List<Programme>,
    private val programmeFocus: FocusRequester,
    private val watchFocus: FocusRequester
) {
    @Composable fun invoke(lazyItemScope: LazyItemScope, index: Int) {
    val item = items[index]
    val onSelect = remember(selectedId, item) { SelectChannelAction(item, selectedId) }
    // The handler is remembered only against scope, scheduleScroll and schedule, so changing
    // programmeFocus or watchFocus alone keeps the earlier handler.
    val onKey = remember(scope, scheduleScroll, schedule) { ProgrammeRightKeyHandler(scope, scheduleScroll, schedule, programmeFocus, watchFocus) }
    FocusButton(
        item.title,
        onSelect,
        Modifier.fillMaxWidth().then(if (item.id == selected?.id) Modifier.focusRequester(channelFocus) else Modifier).onPreviewKeyEvent(onKey),
        item.id == selected?.id
    )
    }
}
