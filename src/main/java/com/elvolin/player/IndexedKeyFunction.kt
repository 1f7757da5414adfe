package com.elvolin.player

private class IndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws from items[index]. key receives both the index and the element.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
