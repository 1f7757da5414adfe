package com.elvolin.player

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Plain setters of the root's state, called by the effect bodies in other files.
internal fun setLibraryReady(session: LibrarySession, value: Boolean) { session.ready = value }
internal fun setLoadFailed(loadFailed: MutableState<Boolean>, value: Boolean) { loadFailed.value = value }
internal fun setPage(page: MutableState<String>, value: String) { page.value = value }
internal fun setStorageBusy(storageBusy: MutableState<Boolean>, value: Boolean) { storageBusy.value = value }
internal fun showStorageError(storageError: MutableState<String>, value: String) { storageError.value = value }

// Opens one saved section of a source into the session, once. Throws when its file can't be read.
internal suspend fun ensureSection(writes: Mutex, library: LibrarySession, store: LibraryStore, sourceId: String, section: String) {
    val key = CatalogKey(sourceId, section)
    writes.withLock {
        // A null set means every section is already loaded.
        if (library.library.loadedSections?.contains(key) != false) return
        val items = withContext(Dispatchers.IO) { store.loadSection(key) }
        val state = library.library
        library.library = state.copy(
            items = state.items.filterNot { it.sourceId == sourceId && it.section == section } + items,
            loadedSections = state.loadedSections?.plus(key),
        )
    }
}

// Reads one section from the provider, merges it into the saved one and saves it.
private suspend fun updateSection(writes: Mutex, library: LibrarySession, store: LibraryStore, source: SourceProfile, section: String) {
    ensureSection(writes, library, store, source.id, section)
    val incoming = withContext(Dispatchers.IO) { SourceClient.loadSection(source, section) }
    writes.withLock {
        val next = mergeCatalogSection(library.library, source, section, incoming, System.currentTimeMillis())
        withContext(NonCancellable) { saveAndRefreshLibrary(store, next, library) }
    }
}

// Keeps why a section could not be updated on its source, where the source list shows it.
private suspend fun keepSectionError(writes: Mutex, library: LibrarySession, store: LibraryStore, source: SourceProfile, section: String, error: Exception) {
    writes.withLock {
        val state = library.library
        val next = state.copy(sources = state.sources.map { if (it.id == source.id) it.copy(errors = it.errors + (section to updateFailure(error))) else it })
        withContext(NonCancellable + Dispatchers.IO) { store.saveViewingState(next) }
        library.library = next
    }
}

// Updates one section of a source. A failure is kept on the source and thrown on to the caller.
internal suspend fun refreshOne(writes: Mutex, library: LibrarySession, store: LibraryStore, scope: CoroutineScope, storageError: MutableState<String>, source: SourceProfile, section: String) {
    try {
        updateSection(writes, library, store, source, section)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        try {
            keepSectionError(writes, library, store, source, section, error)
        } catch (saveError: CancellationException) {
            throw saveError
        } catch (_: Exception) {
            showStorageError(storageError, "Could not save the update.")
        }
        throw error
    }
}

// Validates a new or edited source, makes it the active playlist, loads its sections and returns from
// the setup form to the page that opened it. Only a failed check throws; a section that fails is kept
// as an error on the source.
internal suspend fun saveSource(writes: Mutex, library: LibrarySession, store: LibraryStore, setupParent: MutableState<String?>, page: MutableState<String>, profile: SourceProfile) {
    val checked = withContext(Dispatchers.IO) { SourceClient.validate(profile) }
    val saved = writes.withLock {
        val state = library.library
        val stored = state.sources.firstOrNull { it.id == checked.id }
        val saved = if (stored == null) checked else checked.copy(enabled = stored.enabled, updates = stored.updates, errors = stored.errors)
        val sources = if (stored == null) state.sources + saved else state.sources.map { if (it.id == saved.id) saved else it }
        withContext(NonCancellable) { saveAndRefreshLibrary(store, state.copy(sources = sources, activeSourceId = saved.id), library) }
        saved
    }
    catalogSections.forEach { section ->
        try {
            updateSection(writes, library, store, saved, section)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            runCatching { keepSectionError(writes, library, store, saved, section, error) }
        }
    }
    // Closes the setup form if it is still open; onboarding closed once the source was saved.
    if (page.value == "Add playlist") {
        page.value = setupParent.value ?: "Home"
        setupParent.value = null
    }
}

// Hands a playlist whose removal has begun to the session, where removeSelectedPlaylist finishes it.
internal fun markPendingRemoval(session: LibrarySession, id: String) {
    session.pendingRemoval = id
}

// Removes a playlist: its downloads (dropDownloads), catalog, guide, favorites, progress and recently
// played entries, and every screen still showing one of its items.
internal suspend fun removePlaylist(
    writes: Mutex,
    guideChecks: MutableMap<String, Long>,
    dropDownloads: suspend (String) -> Unit,
    store: LibraryStore,
    library: LibrarySession,
    recentStore: RecentPlaybackStore,
    recentHistory: MutableState<List<RecentPlayback>>,
    removalSession: LibrarySession,
    selectedSeries: MutableState<LibraryItem?>,
    liveViewing: MutableState<LibraryItem?>,
    playing: MutableState<LibraryItem?>,
    liveChannels: MutableState<List<LibraryItem>>,
    playbackQueue: MutableState<List<LibraryItem>>,
    setupParent: MutableState<String?>,
    page: MutableState<String>,
    id: String,
) {
    dropDownloads(id)
    writes.withLock {
        val state = library.library
        val removed = (withContext(Dispatchers.IO) { store.playlistItemsForRemoval(id) } + state.items.filter { it.sourceId == id }).map { it.id }.toSet()
        val programmes = if (state.guideLoaded) state.programmes else runCatching { withContext(Dispatchers.IO) { store.loadGuide() } }.getOrDefault(emptyList())
        val sources = state.sources.filterNot { it.id == id }
        val next = state.copy(
            items = state.items.filterNot { it.sourceId == id },
            favorites = state.favorites - removed,
            progress = state.progress.filterNot { it.itemId in removed },
            sources = sources,
            programmes = programmes.filterNot { it.sourceId == id },
            guideLoaded = true,
            activeSourceId = if (state.activeSourceId == id) sources.firstOrNull { it.enabled }?.id.orEmpty() else state.activeSourceId,
            loadedSections = state.loadedSections?.filterNot { it.sourceId == id }?.toSet(),
        )
        withContext(NonCancellable + Dispatchers.IO) { removePlaylistAction(store, next, id, recentStore, recentHistory) }
        library.library = next
        recentHistory.value = recentHistory.value.filterNot { it.sourceId == id }
        guideChecks.keys.removeAll { it.startsWith("$id:") }
    }
    if (selectedSeries.value?.sourceId == id) selectedSeries.value = null
    if (liveViewing.value?.sourceId == id) liveViewing.value = null
    if (playing.value?.sourceId == id) playing.value = null
    liveChannels.value = liveChannels.value.filterNot { it.sourceId == id }
    playbackQueue.value = playbackQueue.value.filterNot { it.sourceId == id }
    // Pages opened from the removed playlist have nothing to return to.
    setupParent.value = null
    page.value = "Home"
}
