package com.elvolin.player

/**
 * Key lambda for the downloads list: maps an index to the key computed from that item.
 */
class DownloadsItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        // The index must be within items. The key function receives both the index and that item.
        return key(index, items[index])
    }
}
