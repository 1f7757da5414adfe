package com.elvolin.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

private suspend fun removeSelectedPlaylist(
    removalId: LibrarySession,
    offline: MutableState<OfflineDownloads?>,
    removalError: MutableState<String>,
    switchingPlaylist: MutableState<Boolean>,
    writes: Mutex,
    guideChecks: MutableMap<String, Long>,
    store: LibraryStore,
    offlineEntries: State<List<OfflineEntry>>,
    library: LibrarySession,
    recentStore: RecentPlaybackStore,
    recentHistory: MutableState<List<RecentPlayback>>,
    selectedSeries: MutableState<LibraryItem?>,
    liveViewing: MutableState<LibraryItem?>,
    playing: MutableState<LibraryItem?>,
    liveChannels: MutableState<List<LibraryItem>>,
    playbackQueue: MutableState<List<LibraryItem>>,
    setupParent: MutableState<String?>,
    page: MutableState<String>,
) {
    // Nothing selected means nothing to remove.
    val selected: String = removalId() ?: return
    // Removal needs downloads opened; without them this returns without setting any error.
    if (offline.value == null) return
    removalError.value = ""
    switchingPlaylist.value = true
    try {
        try {
            removePlaylist(writes, guideChecks, offline, store, offlineEntries, library, recentStore, recentHistory, removalId, selectedSeries, liveViewing, playing, liveChannels, playbackQueue, setupParent, page, selected)
            // Cleared only after removal finishes, so a failure keeps the id and the message
            // invites a retry.
            removalId(null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            removalError.value = "Playlist removal could not finish. Your other playlists are kept. Retry to finish removing its files."
        }
    } finally {
        switchingPlaylist.value = false
    }
}
