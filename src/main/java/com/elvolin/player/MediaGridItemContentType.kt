/*
 * Adapts a per-item content-type function into an index lookup over items.
 */
package com.elvolin.player

class MediaGridItemContentType(private val contentType: (LibraryItem) -> Any?, private val items: List<LibraryItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
