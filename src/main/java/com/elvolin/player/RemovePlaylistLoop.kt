package com.elvolin.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Repeats the removal on the IO dispatcher while it reports more to do, pausing 100 ms between passes.
internal suspend fun OfflineDownloads.removePlaylistLoop(ids: Set<String>) {
    // Ends only when removeIds returns false; there is no cap on passes.
    while (withContext(Dispatchers.IO) { removeIds(ids) }) {
        // The pause runs outside withContext, so it holds no IO thread.
        delay(100)
    }
}
