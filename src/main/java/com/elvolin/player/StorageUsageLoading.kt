/*
 * Reads storage usage from the store on the IO dispatcher, then publishes it.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshStorageUsage(
    store: LibraryStore,
    usageState: MutableState<Pair<Long, Long>>,
) {
    val usage = withContext(Dispatchers.IO) { store.storageUsage() }
    // Assigned after withContext returns, so on the caller's context.
    usageState.value = usage
}
