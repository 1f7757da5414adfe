/*
 * Resolves the first twenty distinct recentIds to items, in that order; ids with no matching item
 * are dropped, so fewer than twenty may come back.
 */
package com.elvolin.player

internal suspend fun recentItems(recentIds: List<String>, items: List<LibraryItem>): List<LibraryItem> {
    val recentIdsList = recentIds.distinct().take(20)
    val recentIdSet = recentIdsList.toSet()
    val byId = items
        .filter { it.id in recentIdSet }
        .associateBy { it.id }

    return recentIdsList.mapNotNull { byId[it] }
}
