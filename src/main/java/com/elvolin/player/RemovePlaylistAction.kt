/*
 * Saves the new library state, deletes the catalog for id, prunes that source from recent history,
 * then finishes removal.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState

suspend fun removePlaylistAction(
    store: LibraryStore,
    next: LibraryState,
    id: String,
    recentStore: RecentPlaybackStore,
    recentHistory: MutableState<List<RecentPlayback>>
) {
    store.save(next)
    store.deleteCatalog(id)
    val updated = recentHistory.value.filterNot { it.sourceId == id }
    // A false result from the history save throws here, so finishRemoval is skipped.
    check(recentStore.save(updated, true))
    store.finishRemoval()
}
