package com.elvolin.player

private class ItemIndexedKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Passes both the index and the item at that index to the caller's key function.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
