/*
 * Groups library items, watch progress, favorites, sources, guide programmes and remote receipts
 * into one immutable value. loadedSections defaults to null, which is distinct from an empty set.
 */
package com.elvolin.player

data class LibraryState(
    val items: List<LibraryItem> = emptyList(), val progress: List<WatchProgress> = emptyList(),
    val favorites: Set<String> = emptySet(), val sourceName: String = "",
    val sources: List<SourceProfile> = emptyList(), val programmes: List<Programme> = emptyList(),
    val activeSourceId: String = "", val guideLoaded: Boolean = true,
    val loadedSections: Set<CatalogKey>? = null, val remoteReceipts: Set<String> = emptySet()
)
