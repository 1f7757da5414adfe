package com.elvolin.player

// Content type for the row at [i]; every row uses the default null type.
internal fun DetailsScreenItemContentType(items: List<LibraryItem>, i: Int): Any? {
    // Throws IndexOutOfBoundsException when i is outside items.
    items[i]
    return null
}
