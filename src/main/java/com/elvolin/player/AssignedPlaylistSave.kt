/*
 * Persists an updated library state by handing it straight to the store's save.
 */
package com.elvolin.player

internal suspend fun saveAssignedPlaylist(store: LibraryStore, next: LibraryState) { store.save(next) }
