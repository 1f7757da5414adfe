package com.elvolin.player

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

// Loads the guide only while a guide-related page is shown or a live channel is being watched.
internal suspend fun loadGuide(session: LibrarySession, epgEnabled: MutableState<Boolean>, page: MutableState<String>, liveViewing: MutableState<LibraryItem?>, writes: Mutex, library: LibrarySession, store: LibraryStore, guideMessage: MutableState<String>) { if (!MainActivity.isLibraryReady(session) || !MainActivity.isEpgEnabled(epgEnabled) || (page.value !in listOf("Live TV", "TV guide", "Guide") && MainActivity.liveViewing(liveViewing) == null)) return; try { ensureGuide(writes, library, store) } catch (exception: CancellationException) { throw exception } catch (_: Exception) { MainActivity.setGuideMessage(guideMessage, "Saved guide could not be loaded. Refresh it from Guide settings.") } }
