package com.elvolin.player

/**
 * Content type lambda for the downloads list; every item has no content type.
 */
class DownloadsItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // Indexing still throws for out-of-range indices. The returned type is always null.
        items[index]
        return null
    }
}
