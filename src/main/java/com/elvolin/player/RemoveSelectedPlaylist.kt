/*
 * Removes the playlist id held in pendingRemoval. It hands removePlaylist the store, the write
 * mutex, the download remover and the playback, queue, history and navigation state. It shows a
 * retryable message if removal fails.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

internal suspend fun removeSelectedPlaylist(
    removalSession: LibrarySession,
    dropDownloads: (suspend (String) -> Unit)?,
    removalError: MutableState<String>,
    switchingPlaylist: MutableState<Boolean>,
    writes: Mutex,
    guideChecks: MutableMap<String, Long>,
    store: LibraryStore,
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
    val selected: String = removalSession.pendingRemoval ?: return
    // Removal needs downloads opened (dropDownloads set); without them this returns without setting
    // any error.
    if (dropDownloads == null) return
    // Clears any message left by an earlier failed attempt.
    removalError.value = ""
    switchingPlaylist.value = true
    try {
        try {
            removePlaylist(writes, guideChecks, dropDownloads, store, library, recentStore, recentHistory, removalSession, selectedSeries, liveViewing, playing, liveChannels, playbackQueue, setupParent, page, selected)
            // pendingRemoval is cleared only after success, so after a failure the id stays and
            // calling this again retries the same playlist.
            removalSession.pendingRemoval = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown instead of being reported as a removal failure.
            throw e
        } catch (e: Exception) {
            removalError.value = "Playlist removal could not finish. Your other playlists are kept. Retry to finish removing its files."
        }
    } finally {
        // Runs in finally, so the switching flag is reset after success, failure or cancellation.
        switchingPlaylist.value = false
    }
}
