package com.elvolin.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one schedule row; the programme is looked up by index in items.
 */
internal class ProgrammeItemContent(
    private val items: List<Programme>,
    private val programmeFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val channelScroll: LazyListState,
    private val channels: List<LibraryItem>,
    private val selected: LibraryItem?,
    private val channelFocus: FocusRequester,
    private val now: MutableLongState
) {
    @Composable fun invoke(lazyItemScope: LazyItemScope, index: Int) {
    val programme = items[index]
    // Keys are handled in the preview pass, before the panel itself sees them.
    val onKey = remember(scope, channelScroll, channels, selected) { ChannelLeftKeyHandler(scope, channelScroll, channels, selected, channelFocus) }
    // Only the first row carries programmeFocus, so requesting it always lands on the top of the
    // schedule. The clock state is passed on, so now.longValue is read inside the panel content
    // rather than in this row.
    RemoteReadPanel(
        Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(programmeFocus) else Modifier).onPreviewKeyEvent(onKey)
    ) { ProgrammeDetails(programme, now) }
    }
}
