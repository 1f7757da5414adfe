package com.elvolin.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Checks on the IO dispatcher while any id is still in the download index, pausing 100 ms between passes.
internal suspend fun OfflineDownloads.removePlaylistLoop(ids: Set<String>) {
    // Ends only when anyStillIndexed returns false; there is no cap on passes.
    while (withContext(Dispatchers.IO) { anyStillIndexed(ids) }) {
        // The pause runs outside withContext, so it holds no IO thread.
        delay(100)
    }
}
