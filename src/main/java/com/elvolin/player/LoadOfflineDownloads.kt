/*
 * Opens the offline downloads store once the library is ready and activation allows it, keeping
 * either the opened store or a user-facing error in Compose state.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import java.util.concurrent.CancellationException

internal suspend fun loadOfflineDownloads(
    activation: ActivationState,
    activity: MainActivity,
    libraryReady: LibrarySession,
    offline: MutableState<OfflineDownloads?>,
    offlineError: MutableState<String>,
) {
    // Opening happens only while offline is still null, so once a store is set later calls do
    // nothing.
    if (libraryReady.ready && activation.allowed && offline.value == null) {
        // Let the first frame draw before opening downloads.
        withFrameNanos {}
        offlineError.value = ""
        try {
            offline.value = OfflineDownloads.initialize(activity.applicationContext)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing a downloads
            // error.
            throw e
        } catch (e: Exception) {
            offlineError.value = "Downloads could not be opened. Your saved videos were kept."
        }
    }
}
