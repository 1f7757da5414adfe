/*
 * Counts items per category; a category with no items gets no key.
 */
package com.elvolin.player

internal suspend fun countByCategory(items: List<LibraryItem>): Map<String, Int> =
    items.groupingBy { it.category }.eachCount()
