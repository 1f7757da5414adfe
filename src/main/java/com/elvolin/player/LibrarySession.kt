/*
 * Holds the library screen state in an AndroidViewModel so that it survives configuration changes.
 * Properties delegated to mutableStateOf are Compose state, so any UI that reads them recomposes
 * when they are reassigned.
 */
package com.elvolin.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.sync.Mutex

class LibrarySession(app: Application) : AndroidViewModel(app) {

    val store = LibraryStore(app)
    val writes = Mutex()

    /**
     * Starts with guideLoaded false and an empty, non-null loadedSections set, instead of the
     * LibraryState defaults of true and null.
     */
    var library by mutableStateOf(LibraryState(guideLoaded = false, loadedSections = emptySet()))
    var ready by mutableStateOf(false)

    var pendingRemoval: String? by mutableStateOf(null)

    // Remote playlist import state.
    val remoteMutex = Mutex()
    var remoteBusy by mutableStateOf(false)
    var remoteInitialChecked by mutableStateOf(false)
    var remoteRequested by mutableIntStateOf(0)
    var remoteMessage by mutableStateOf("")
    var remoteShowProgress by mutableStateOf(false)
    var remoteStage by mutableStateOf("Checking assigned playlists…")
    /**
     * These are plain fields, so changing them does not trigger recomposition.
     */
    var remoteLastAttempt = 0L
    var remoteHandled = 0

}
