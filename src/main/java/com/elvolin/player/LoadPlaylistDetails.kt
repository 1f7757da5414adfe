/*
 * Reads saved library metadata and the pending playlist removal on the IO dispatcher, then
 * publishes readiness, failure flags and a timing log. When the session is already ready and
 * loadAttempt is still 0, only the pending removal is read again.
 */
package com.elvolin.player

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPlaylistDetails(
    session: LibrarySession,
    loadAttempt: MutableIntState,
    store: LibraryStore,
    removalSession: LibrarySession,
    loadSlow: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    library: LibrarySession,
    storageError: MutableState<String>,
) {
    if (session.ready && loadAttempt.intValue == 0) {
        removalSession.pendingRemoval = withContext(Dispatchers.IO) { fetchPendingRemoval(store) }
        return
    }
    // Both flags are cleared first so a new attempt does not show a stale slow or failed state.
    loadSlow.value = false; loadFailed.value = false
    val started = SystemClock.elapsedRealtime()
    try {
        // Metadata is stored first and ready is set last, so ready becomes true only after both
        // reads succeed.
        val state = withContext(Dispatchers.IO) { loadLibraryMetadata(store) }
        library.library = state
        removalSession.pendingRemoval = withContext(Dispatchers.IO) { fetchPendingRemoval(store) }
        session.ready = true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        loadFailed.value = true
        storageError.value = "Saved playlist details could not be opened. Your saved files have been kept."
    }
    // Logged after both success and failure, with the time measured from the monotonic
    // elapsedRealtime clock.
    Log.i("AltraStartup", "playlist details ready=${session.ready} in ${SystemClock.elapsedRealtime() - started} ms")
}
