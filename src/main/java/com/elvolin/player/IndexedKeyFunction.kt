package com.elvolin.player

private class IndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An out-of-range p1 throws from items[p1]. key receives both the index and the element.
     */
    override fun invoke(p1: Int) = key(p1, items[p1])
}
