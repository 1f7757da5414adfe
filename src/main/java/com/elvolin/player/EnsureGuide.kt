package com.elvolin.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Reads the saved guide into the library once; a damaged guide file throws to the caller.
internal suspend fun ensureGuide(writes: Mutex, library: LibrarySession, store: LibraryStore) {
    writes.withLock {
        if (MainActivity.library(library).guideLoaded) return
        val programmes = withContext(Dispatchers.IO) { loadGuide(store) }
        library.library = MainActivity.library(library).copy(programmes = programmes, guideLoaded = true)
    }
}
