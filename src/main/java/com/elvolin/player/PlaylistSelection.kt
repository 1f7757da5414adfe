/*
 * Chooses the active source: the enabled one matching activeSourceId, else the first enabled
 * source.
 */
package com.elvolin.player

fun LibraryState.activePlaylist(): SourceProfile? =
    sources.firstOrNull { source -> source.id == activeSourceId && source.enabled }
        ?: sources.firstOrNull { source -> source.enabled }

fun LibraryState.activeItems(): List<LibraryItem> {
    val sourceId = activePlaylist()?.id
    return items.filter { item ->
        if (sourceId != null) item.sourceId == sourceId
        else sources.isEmpty() && item.sourceId == "legacy"
    }
}
