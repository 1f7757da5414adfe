package com.elvolin.player

/**
 * Every item gets the same null content type.
 */
internal class IndexedItemNullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still reads the item so an out-of-range index fails here.
        items[index]
        return null
    }
}
