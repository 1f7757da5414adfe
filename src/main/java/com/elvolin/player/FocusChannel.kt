package com.elvolin.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrolls the live channel list to the selected channel (or the top), then focuses its row.
internal fun focusChannel(scope: CoroutineScope, listState: LazyListState, channels: List<LibraryItem>, selected: MutableState<LibraryItem?>, focus: FocusRequester) {
    scope.launch {
        listState.scrollToItem(channels.indexOfFirst { it.id == selected.value?.id }.coerceAtLeast(0))
        withFrameNanos { }
        runCatching { focus.requestFocus() }
    }
}
