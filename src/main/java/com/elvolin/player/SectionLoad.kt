package com.elvolin.player

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

// Opens each required section in turn; the first failure stops the loop and shows a retry hint.
internal suspend fun loadSections(session: LibrarySession, sourceToLoad: String?, requiredSections: List<String>, sectionError: MutableState<String>, sectionBusy: MutableState<Boolean>, writes: Mutex, library: LibrarySession, store: LibraryStore) { if (!MainActivity.isLibraryReady(session) || sourceToLoad == null || requiredSections.isEmpty()) return; MainActivity.setSectionError(sectionError, ""); MainActivity.setSectionBusy(sectionBusy, true); try { requiredSections.forEach { ensureSection(writes, library, store, sourceToLoad, it) } } catch (exception: CancellationException) { throw exception } catch (_: Exception) { MainActivity.setSectionError(sectionError, "Saved section could not be opened. Retry or update it from Home.") } finally { MainActivity.setSectionBusy(sectionBusy, false) } }
