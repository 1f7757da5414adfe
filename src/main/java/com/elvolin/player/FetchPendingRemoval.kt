/*
 * Suspending wrapper that returns the store's pending removal, possibly null.
 */
package com.elvolin.player

internal suspend fun fetchPendingRemoval(store: LibraryStore): String? {
    return store.pendingRemoval()
}
