/*
 * Maps a grid index to the key of items at that index.
 */
package com.elvolin.player

class MediaGridItemKey(private val key: (LibraryItem) -> Any, private val items: List<LibraryItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
