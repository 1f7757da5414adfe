/*
 * Forwards a one-section refresh to refreshOne, passing source and section after the mutex,
 * session, store, scope and error holder.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState

suspend fun updateSectionAction(
    source: SourceProfile,
    section: String,
    writes: kotlinx.coroutines.sync.Mutex,
    library: LibrarySession,
    store: LibraryStore,
    scope: kotlinx.coroutines.CoroutineScope,
    storageError: MutableState<String>
) {
    refreshOne(
        writes,
        library,
        store,
        scope,
        storageError,
        source,
        section
    )
}
