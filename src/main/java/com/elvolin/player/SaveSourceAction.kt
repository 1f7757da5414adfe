/*
 * Persists the given library state with the store's save call.
 */
package com.elvolin.player

suspend fun saveSourceAction(store: LibraryStore, next: LibraryState) {
    store.save(next)
}
