/*
 * Keeps the items whose id is in favorites, in their list order.
 */
package com.elvolin.player

internal suspend fun favoriteItems(items: List<LibraryItem>, favorites: Set<String>): List<LibraryItem> =
    items.filter { it.id in favorites }
