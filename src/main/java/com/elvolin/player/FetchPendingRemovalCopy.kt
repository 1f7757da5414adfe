/*
 * Private suspending helper that returns the store's nullable pending removal.
 */
package com.elvolin.player

private suspend fun fetchPendingRemovalCopy(store: LibraryStore): String? {
    return store.pendingRemoval()
}
