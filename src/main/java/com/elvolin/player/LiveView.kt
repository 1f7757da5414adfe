/*
 * Plays the chosen live channel in one ExoPlayer shown through a PlayerView, beside a channel list
 * and the channel's guide schedule. A LaunchedEffect keyed on the channel id loads each new
 * stream. A lifecycle observer pauses and resumes the player, and PlayerEventListener receives the
 * player's events together with the retry policy and watchdog. A once-a-second loop lets
 * PlaybackWatchdog stop a stream. error and loading share one notice over the picture. fullScreen
 * hides the list and the schedule.
 */
package com.elvolin.player

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Live TV: the channel list, the selected channel playing in the preview with its schedule below,
 * and the preview full screen. selected is the channel being watched.
 */
@Composable
fun LiveView(
    channels: List<LibraryItem>,
    selected: MutableState<LibraryItem?>,
    favorites: Set<String>,
    toggleFavorite: (LibraryItem) -> Unit,
    epgEnabled: Boolean,
    guideIndex: State<GuideIndex?>,
    now: MutableLongState,
    onPlayed: (LibraryItem) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val fullScreen = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf("") }
    val firstPicture = remember { mutableStateOf(false) }
    val retryJob = remember { mutableStateOf<Job?>(null) }
    // Starts from the lifecycle's current state, because the observer registered below only sees
    // later events.
    val foreground = remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    val retryPolicy = remember { LiveRetryPolicy() }
    val watchdog = remember { PlaybackWatchdog() }
    val listState = rememberLazyListState()
    val scheduleScroll = rememberLazyListState()
    val focus = remember { FocusRequester() }
    val previewFocus = remember { FocusRequester() }
    val programmeFocus = remember { FocusRequester() }
    val player = remember { ExoPlayer.Builder(context).build() }
    // useController = false hides the built-in controls; keys reach the preview through the Box's
    // key handler instead.
    val view = remember { PlayerView(context).apply { useController = false; this.player = player } }
    // rememberUpdatedState lets the long-lived listener read the latest callback and channel
    // without being registered again.
    val latestPlayed = rememberUpdatedState(onPlayed)
    // With no selection the first channel plays. With no channels at all the composable returns
    // here and draws nothing.
    val latestSelected = rememberUpdatedState(selected.value ?: channels.firstOrNull() ?: return)
    val channel = latestSelected.value
    // The schedule is empty when the guide is off or the index is null. Because now comes from the
    // caller, the schedule moves on as that value ticks.
    val schedule = if (epgEnabled) guideIndex.value?.schedule(channel, now.longValue).orEmpty() else emptyList()

    // Foreground is true between ON_START and ON_STOP; errors and retries wait for it.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event -> foreground.value = event.targetState.isAtLeast(Lifecycle.State.STARTED) }
        lifecycle.addObserver(observer)
        ObserverDisposable(lifecycle, observer)
    }
    DisposableEffect(player) {
        // Leaving the foreground pauses; coming back plays again, or retries a failed channel.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
            if (event == Lifecycle.Event.ON_START) {
                // A channel that failed while in the background is retried through PlayerRetryTask
                // instead of just played again. The job is kept, so a channel change can cancel
                // it.
                if (player.playerError != null) retryJob.value = scope.launch { PlayerRetryTask(player, foreground, error)() } else player.play()
            }
        }
        lifecycle.addObserver(observer)
        // The listener gets the updated-state holders rather than plain values, so it never acts
        // on a stale channel or callback.
        val listener = PlayerEventListener(watchdog, firstPicture, latestPlayed, latestSelected, loading, view, lifecycle, player, error, retryPolicy, scope, foreground, retryJob)
        player.addListener(listener)
        PlayerDisposable(lifecycle, observer, player, listener, view, retryJob)
    }
    // The media item carries the channel id, which the listener's retries check.
    LaunchedEffect(channel.id) {
        // Every new channel starts clean: any pending retry is cancelled, the retry count is
        // reset, the error is cleared and no picture has been seen. The watchdog therefore times
        // the new stream from this moment.
        retryJob.value?.cancel(); retryPolicy.reset(); error.value = ""; firstPicture.value = false
        watchdog.reset(SystemClock.elapsedRealtime())
        player.setMediaItem(MediaItem.Builder().setMediaId(channel.id).setUri(channel.url).build())
        player.prepare()
        player.play()
    }
    // Once a second the watchdog may stop a channel that shows no picture or stalls.
    LaunchedEffect(player) {
        while (true) {
            delay(1_000)
            // Skipped while an error is shown, so a stopped channel is not flagged again every
            // second. check gets the clock, the position and playWhenReady, and returns a message
            // or null.
            if (error.value.isBlank()) watchdog.check(SystemClock.elapsedRealtime(), player.currentPosition, player.playWhenReady)?.let { message ->
                player.pause(); loading.value = ""; error.value = message
            }
        }
    }
    // Back is caught only in full screen. It leaves full screen and returns focus to the preview
    // box; otherwise back goes to other handlers.
    BackHandler(fullScreen.value) { fullScreen.value = false; runCatching { previewFocus.requestFocus() } }

    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!fullScreen.value) {
            LazyColumn(Modifier.weight(1f), state = listState) {
                // One LiveViewingItemContent serves every row, and items passes it each index.
                val content = LiveViewingItemContent(channels, focus, toggleFavorite, selected, fullScreen, previewFocus, error, favorites, epgEnabled, guideIndex, now)
                items(channels.size) { content.invoke(this, it) }
            }
        }
        // Beside the list the preview column takes two thirds of the width (weights 1 and 2). In
        // full screen it is the only child and fills the row.
        Column(Modifier.weight(if (fullScreen.value) 1f else 2f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The key handler is remembered per epgEnabled and channel list, so it is rebuilt only
            // when those change. focusable makes the box itself a focus target for previewFocus.
            Box(
                (if (fullScreen.value) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                    .background(Color.Black)
                    .focusRequester(previewFocus)
                    .onPreviewKeyEvent(remember(epgEnabled, channels) { LiveViewKeyHandler(epgEnabled, scope, listState, channels, selected, focus, scheduleScroll, programmeFocus, fullScreen) })
                    .focusable(),
                contentAlignment = Alignment.Center,
            ) {
                AndroidView({ view }, Modifier.fillMaxSize())
                // An error takes priority over the loading text. When both are blank, nothing is
                // drawn over the picture.
                val notice = error.value.ifBlank { loading.value }
                if (notice.isNotBlank()) Text(uiText(notice), color = Color.White)
            }
            if (!fullScreen.value && epgEnabled) {
                if (schedule.isEmpty()) {
                    // With no schedule, this panel carries programmeFocus, so moving into the
                    // schedule still has a target. Its handler is given the preview and channel
                    // list requesters.
                    RemoteReadPanel(
                        Modifier.fillMaxWidth().focusRequester(programmeFocus)
                            .onPreviewKeyEvent(remember(channels) { ChannelFocusKeyHandler(previewFocus, scope, listState, channels, selected, focus) })
                    ) { Text(uiText("No upcoming schedule from the provider. Open Manage guides to refresh.")) }
                }
                // The schedule list is composed even when it is empty, and then has no rows.
                // scheduleScroll is also given to the preview's key handler.
                LazyColumn(state = scheduleScroll, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val content = IndexedProgrammeItem(schedule, programmeFocus, scope, listState, channels, previewFocus, selected, focus, now)
                    items(schedule.size) { with(content) { invoke(it) } }
                }
            }
        }
    }
}
