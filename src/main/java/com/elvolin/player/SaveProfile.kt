/*
 * Saves a profile by forwarding all arguments unchanged to saveSource, including the shared write
 * lock.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

internal suspend fun saveProfile(
    writes: Mutex,
    library: LibrarySession,
    store: LibraryStore,
    setupParent: MutableState<String?>,
    page: MutableState<String>,
    profile: SourceProfile,
) = saveSource(writes, library, store, setupParent, page, profile)
