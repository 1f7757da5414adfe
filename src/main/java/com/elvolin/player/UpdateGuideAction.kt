/*
 * Forwards a guide refresh to refreshGuide, passing the write mutex, session, store, epgEnabled
 * state, scope and error holder unchanged.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState

suspend fun updateGuideAction(
    updatedSource: SourceProfile,
    writes: kotlinx.coroutines.sync.Mutex,
    library: LibrarySession,
    store: LibraryStore,
    epgEnabled: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    storageError: MutableState<String>
) {
    // updatedSource moves from first parameter to last argument here.
    refreshGuide(
        writes,
        library,
        store,
        epgEnabled,
        scope,
        storageError,
        updatedSource
    )
}
