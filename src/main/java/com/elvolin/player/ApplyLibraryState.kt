package com.elvolin.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves the state, then shows it; a failed save leaves the shown state unchanged.
internal suspend fun applyLibraryState(state: LibraryState, store: LibraryStore, library: LibrarySession) {
    withContext(Dispatchers.IO) { store.save(state) }
    library.library = state
}
