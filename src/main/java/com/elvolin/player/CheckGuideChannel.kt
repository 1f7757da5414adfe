/*
 * Delegates a guide check for one channel to channelGuide, passing the shared map, lock, session,
 * store, scope and error state through unchanged.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * The channel comes first here but last in the channelGuide call.
 */
internal suspend fun checkGuideChannel(
    channel: LibraryItem,
    channelGuideChecked: MutableMap<String, Long>,
    channelGuideWriteLock: Mutex,
    librarySession: LibrarySession,
    store: LibraryStore,
    scope: CoroutineScope,
    storageError: MutableState<String>,
) = channelGuide(channelGuideChecked, channelGuideWriteLock, librarySession, store, scope, storageError, channel)
