package com.elvolin.player

internal fun loadVisibleItems(library: LibrarySession): List<LibraryItem> {
    // Reads the session's library on every invocation; nothing is cached here.
    return MainActivity.library(library).activeItems()
}
