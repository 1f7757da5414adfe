package com.elvolin.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

// Checks assigned playlists once a minute until one is active or the app leaves the foreground.
internal suspend fun watchActivation(activation: ActivationState, libraryReady: LibrarySession, foreground: MutableState<Boolean>, session: LibrarySession, writes: Mutex, removalId: LibrarySession, switchingPlaylist: MutableState<Boolean>, storageBusy: MutableState<Boolean>, sourceSetupBusy: MutableState<Boolean>, updatingSection: MutableState<String>, playing: MutableState<LibraryItem?>, liveViewing: MutableState<LibraryItem?>, library: LibrarySession, store: LibraryStore) { if (!MainActivity.isLibraryReady(libraryReady) || !activation.allowed || !MainActivity.isForeground(foreground)) return; while (true) { checkAssignedPlaylists(activation, session, writes, removalId, switchingPlaylist, storageBusy, sourceSetupBusy, updatingSection, playing, liveViewing, library, store); if (MainActivity.library(library).activePlaylist() != null) return; delay(60_000); if (!MainActivity.isForeground(foreground) || !activation.allowed) break } }
