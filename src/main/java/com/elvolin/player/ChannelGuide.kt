/*
 * Reads the library through MainActivity.library, loads the saved guide with ensureGuide, and
 * calls ProviderGuide only when GuideIndex has no schedule for the channel at now. Writes share
 * channelGuideWriteLock with ensureGuide, and the fetched programmes replace this source's entries
 * for the channel.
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
 * Fills the schedule of one Xtream live channel from the provider's short EPG when the guide has
 * nothing current for it. channelGuideChecked keeps the last check per channel id, so a channel
 * is asked again only after 15 minutes.
 */
internal suspend fun channelGuide(
    channelGuideChecked: MutableMap<String, Long>,
    channelGuideWriteLock: Mutex,
    librarySession: LibrarySession,
    store: LibraryStore,
    scope: CoroutineScope,
    storageError: MutableState<String>,
    channel: LibraryItem,
) {
    val now = System.currentTimeMillis()
    val source = MainActivity.library(librarySession).sources.firstOrNull { it.id == channel.sourceId } ?: return
    if (source.type != "Xtream Codes") return
    // Example: a channel checked 600,000 ms ago gives 600,000 < 900,000, so the call returns
    // without asking again.
    if (channelGuideChecked[channel.id]?.let { now - it < 15 * 60_000L } == true) return
    ensureGuide(channelGuideWriteLock, librarySession, store)
    if (GuideIndex(MainActivity.library(librarySession).programmes).schedule(channel, now).isNotEmpty()) return
    // The time is stored before the request, so a failed or empty answer also waits the full 15
    // minutes.
    channelGuideChecked[channel.id] = now
    val programmes = try {
        withContext(Dispatchers.IO) { ProviderGuide.load(source, channel) }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        return
    }
    if (programmes.isEmpty()) return
    val id = normalizedEpgId(guideChannelId(channel))
    channelGuideWriteLock.withLock {
        // The library is read again under the lock, because another write may have changed it
        // while the request ran.
        val state = MainActivity.library(librarySession)
        try {
            // Old entries match by source and normalized channel id, so ids written in a different
            // form are still replaced.
            saveAndRefreshLibrary(store, state.copy(programmes = state.programmes.filterNot { it.sourceId == channel.sourceId && normalizedEpgId(it.channelId) == id } + programmes), librarySession)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            storageError.value = "Could not save the guide."
        }
    }
}
