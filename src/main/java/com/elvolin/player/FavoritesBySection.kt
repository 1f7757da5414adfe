/*
 * Keeps favorited items by id, grouped by section in list order.
 */
package com.elvolin.player

internal fun List<LibraryItem>.favoritesBySection(favorites: Set<String>): Map<String, List<LibraryItem>> =
    filter { it.id in favorites }.groupBy { it.section }
