package com.elvolin.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveAndRefreshLibrary(
    store: LibraryStore,
    next: LibraryState,
    session: LibrarySession,
) {
    // Saving finishes first; if it throws, the session never receives next.
    withContext(Dispatchers.IO) { store.save(next) }
    // Publish the saved state through the session.
    session.library = next
}
