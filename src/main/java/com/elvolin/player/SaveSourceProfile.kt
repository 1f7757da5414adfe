/*
 * Passes the profile, the writes mutex, store, session and navigation state unchanged to
 * saveSource and suspends until it finishes.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

internal suspend fun saveSourceProfile(
    writes: Mutex,
    library: LibrarySession,
    store: LibraryStore,
    setupParent: MutableState<String?>,
    page: MutableState<String>,
    profile: SourceProfile
) {
    saveSource(writes, library, store, setupParent, page, profile)
}
