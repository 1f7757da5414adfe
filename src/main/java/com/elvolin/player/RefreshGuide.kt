/*
 * Refreshes one source's XMLTV schedule and saves it into the library state. refreshGuide collects
 * the guide ids of the source's live channels. It downloads and parses the guide on the IO
 * dispatcher, then hands a state change to saveGuide on both success and failure. saveGuide runs
 * every change under the writes mutex, builds the new state from the library as read inside the
 * lock, and reports storage failures through storageError. Cancellation passes through both
 * functions without being recorded as an error.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Reloads one source's full XMLTV guide: the source's EPG address, the Xtream xmltv.php, or the
 * M3U's x-tvg-url. Only the source's live channels are kept. A failure keeps the saved schedules,
 * records guideFailure's text under the source's "EPG" error and is thrown on.
 */
internal suspend fun refreshGuide(
    writes: Mutex,
    library: LibrarySession,
    store: LibraryStore,
    epgEnabled: MutableState<Boolean>,
    scope: CoroutineScope,
    storageError: MutableState<String>,
    source: SourceProfile,
) {
    // Nothing is fetched or saved while the guide is switched off.
    if (!MainActivity.isEpgEnabled(epgEnabled)) return
    ensureGuide(writes, library, store)
    // One timestamp is both passed to the parser as minStop and recorded as the source's EPG
    // update time.
    val now = System.currentTimeMillis()
    // Channels whose guide id is blank are dropped, so only ids that can match reach the parser.
    val wanted = MainActivity.library(library).items
        .filter { it.sourceId == source.id && it.section == "Live TV" }
        .map(::guideChannelId).filter { it.isNotBlank() }.toSet()
    val programmes = try {
        withContext(Dispatchers.IO) {
            val url = SourceClient.xmltvUrl(source).ifBlank { SourceClient.discoverGuide(source) }
            if (url.isBlank()) throw GuideUnavailable("This playlist needs an XMLTV guide.")
            HttpStreams.read(url) { XmltvParser.parse(it, source.id, wanted, minStop = now) }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        saveGuide(writes, library, store, storageError) { state ->
            state.copy(sources = state.sources.map { if (it.id == source.id) it.copy(errors = it.errors + ("EPG" to guideFailure(error))) else it })
        }
        throw error
    }
    // Success replaces all of this source's programmes, stamps the EPG update time and removes any
    // earlier EPG error.
    saveGuide(writes, library, store, storageError) { state ->
        state.copy(
            programmes = state.programmes.filterNot { it.sourceId == source.id } + programmes,
            sources = state.sources.map { if (it.id == source.id) it.copy(updates = it.updates + ("EPG" to now), errors = it.errors - "EPG") else it },
        )
    }
}

/**
 * The change function receives the library as read inside the lock, so concurrent saves apply one
 * after another and do not overwrite each other.
 */
internal suspend fun saveGuide(writes: Mutex, library: LibrarySession, store: LibraryStore, storageError: MutableState<String>, change: (LibraryState) -> LibraryState) {
    writes.withLock {
        try {
            saveAndRefreshLibrary(store, change(MainActivity.library(library)), library)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            storageError.value = "Could not save the guide."
            throw error
        }
    }
}
