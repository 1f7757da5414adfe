/*
 * Suspends while the store loads metadata, then returns that LibraryState.
 */
package com.elvolin.player

internal suspend fun loadLibraryMetadata(store: LibraryStore): LibraryState {
    return store.loadMetadata()
}
