package com.elvolin.player

private fun loadVisibleItems(library: LibrarySession): List<LibraryItem> {
    // Calls currentLibrary on every invocation; nothing is cached here.
    return activeItems(currentLibrary(library))
}
