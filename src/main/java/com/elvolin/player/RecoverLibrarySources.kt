/*
 * Loads recovered state on the IO dispatcher and assigns it to the session's library. It then
 * shows a notice, marks the library ready, clears the failure flag and switches to Home.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recoverLibrarySources(
    store: LibraryStore,
    library: LibrarySession,
    storageError: MutableState<String>,
    session: LibrarySession,
    loadFailed: MutableState<Boolean>,
    page: MutableState<String>
) {
    try {
        val restored = withContext(Dispatchers.IO) { loadRecoveredState(store) }
        library.library = restored
        showStorageError(storageError, "Saved sources recovered. Update your sections again.")
        setLibraryReady(session, true)
        setLoadFailed(loadFailed, false)
        setPage(page, "Home")
    } catch (error: Exception) {
        // If loading throws, the session's library is never reassigned.
        showStorageError(storageError, "Sources could not be recovered. The saved files are still intact.")
    }
}
