package com.elvolin.player

private class ItemIndexedContentType<T>(
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * The lookup still fails on an out-of-range index; every row gets content type null.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
