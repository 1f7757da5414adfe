/*
 * Shows the guide screen: a channel list beside the selected channel's upcoming schedule, with
 * buttons to watch that channel live or manage guides. The selection is a saved channel id,
 * resolved against the current channels on each composition. The schedule comes from the guide
 * index at the current time. Both lists get one item-content object per composition, and these
 * share scroll states, focus requesters and the coroutine scope so keys can move focus and scroll
 * between the two lists.
 */
package com.elvolin.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

// The TV guide: the channels on the left, the selected channel's schedule on the right.
@Composable
fun TvGuideScreen(
    channels: List<LibraryItem>,
    guideIndex: State<GuideIndex?>,
    now: MutableLongState,
    watch: (LibraryItem) -> Unit,
    manageGuides: () -> Unit,
) {
    // Only the id is saved, so the choice survives recreation and is matched again against
    // whatever channels are passed in.
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    // If the saved id is gone or nothing was chosen, this falls back to the first channel; an
    // empty list gives null.
    val selected = channels.firstOrNull { it.id == selectedId.value } ?: channels.firstOrNull()
    // The schedule is empty when there is no channel or no guide index yet.
    val schedule = selected?.let { guideIndex.value?.schedule(it, now.longValue) }.orEmpty()
    val scope = rememberCoroutineScope()
    val channelScroll = rememberLazyListState()
    val scheduleScroll = rememberLazyListState()
    val channelFocus = remember { FocusRequester() }
    val programmeFocus = remember { FocusRequester() }
    val watchFocus = remember { FocusRequester() }
    // Waits one frame so the requester can attach; runCatching drops the request if the list has
    // no focusable item yet.
    LaunchedEffect(Unit) { withFrameNanos {}; runCatching { channelFocus.requestFocus() } }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        LazyColumn(Modifier.weight(1f), state = channelScroll) {
            val content = ChannelItemContent(channels, selectedId, selected, channelFocus, scope, scheduleScroll, schedule, programmeFocus, watchFocus)
            items(channels.size) { content.invoke(this, it) }
        }
        Column(Modifier.weight(2f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Watch is disabled while there is no channel.
                FocusButton("Watch live", { selected?.let(watch) }, Modifier.focusRequester(watchFocus), enabled = selected != null)
                FocusButton("Manage guides", manageGuides)
            }
            // The hint appears only when a channel is selected and it has nothing scheduled.
            if (selected != null && schedule.isEmpty()) HintText("No upcoming schedule from the provider. Open Manage guides to refresh.")
            LazyColumn(state = scheduleScroll, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val content = ProgrammeItemContent(schedule, programmeFocus, scope, channelScroll, channels, selected, channelFocus, now)
                items(schedule.size) { content.invoke(this, it) }
            }
        }
    }
}
