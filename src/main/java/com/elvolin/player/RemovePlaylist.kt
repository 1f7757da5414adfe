/*
 * Starts a playlist removal by recording it in the store on the IO dispatcher, then marking it
 * pending in the session. Any failure other than cancellation sets a storage error and clears
 * removingPlaylist.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun removePlaylist(
    source: SourceProfile,
    store: LibraryStore,
    session: LibrarySession,
    storageError: MutableState<String>,
    removingPlaylist: MutableState<Boolean>,
) {
    try {
        // NonCancellable keeps beginRemoval and markPendingRemoval together once started, even if the
        // caller is cancelled.
        withContext(NonCancellable) {
            withContext(Dispatchers.IO) { store.beginRemoval(source.id) }
            markPendingRemoval(session, source.id)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is never reported as a storage failure.
        throw error
    } catch (_: Exception) {
        storageError.value = "Could not start playlist removal. Nothing has been removed."
        removingPlaylist.value = false
    }
}
