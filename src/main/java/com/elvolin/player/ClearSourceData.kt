/*
 * Removes one source's guide programmes, and its library items too when clearLibrary is set, under
 * the shared write lock, then saves the new library state. If the guide is not loaded yet, it is
 * read from storage first; a failed read empties the guide for every source. Storage failures
 * become a user-facing error, and the busy flag is reset on every outcome.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun clearSourceData(
    writes: Mutex,
    clearLibrary: Boolean,
    library: LibrarySession,
    store: LibraryStore,
    id: String,
    guideMessage: MutableState<String>,
    storageError: MutableState<String>,
    storageBusy: MutableState<Boolean>,
) {
    try {
        writes.withLock {
            val state = MainActivity.library(library)
            var guideCleared = false
            val programmes = if (state.guideLoaded) {
                state.programmes
            } else {
                try {
                    withContext(Dispatchers.IO) { store.loadGuide() }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it is not treated as a damaged cache.
                    throw error
                } catch (error: Exception) {
                    // An unreadable guide cache is dropped instead of failing the whole clear.
                    guideCleared = true
                    emptyList()
                }
            }
            val nextState = state.copy(
                items = if (clearLibrary) state.items.filterNot { it.sourceId == id } else state.items,
                sources =
                    state.sources.map { source ->
                        if (source.id != id && !guideCleared) return@map source
                        // Clearing the library wipes all of this source's updates and errors;
                        // otherwise only the EPG key goes.
                        source.copy(
                            updates = if (source.id == id && clearLibrary) emptyMap() else source.updates - "EPG",
                            errors = if (source.id == id && clearLibrary) emptyMap() else source.errors - "EPG",
                        )
                    },
                programmes = programmes.filterNot { it.sourceId == id },
                guideLoaded = true,
                loadedSections =
                    if (clearLibrary) {
                        // Adds one key per catalog section for this source; a null set stays null.
                        state.loadedSections?.plus(catalogSections.map { section -> CatalogKey(id, section) })
                    } else {
                        state.loadedSections
                    },
            )
            // Saving must finish even if the caller is cancelled meanwhile.
            withContext(NonCancellable) {
                saveAndRefreshLibrary(store, nextState, library)
            }
            if (guideCleared) {
                MainActivity.setGuideMessage(guideMessage, "Damaged guide cache cleared. Refresh your guides.")
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        showStorageError(storageError, "Could not clear saved data. Check available storage and try again.")
    } finally {
        // Runs after success, error and cancellation alike.
        setStorageBusy(storageBusy, false)
    }
}
