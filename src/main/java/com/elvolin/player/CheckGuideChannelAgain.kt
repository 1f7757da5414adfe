/*
 * Makes exactly the same channelGuide call as checkGuideChannel, with the same arguments in the
 * same order, so a repeat check takes the same path as the first.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal suspend fun checkChannelGuideAgain(
    channel: LibraryItem,
    channelGuideChecked: MutableMap<String, Long>,
    channelGuideWriteLock: Mutex,
    librarySession: LibrarySession,
    store: LibraryStore,
    scope: CoroutineScope,
    storageError: MutableState<String>,
) = channelGuide(channelGuideChecked, channelGuideWriteLock, librarySession, store, scope, storageError, channel)
