package com.elvolin.player

internal fun loadVisibleItems(library: LibrarySession): List<LibraryItem> {
    // Calls currentLibrary on every invocation; nothing is cached here.
    return MainActivity.library(library).activeItems()
}
