/*
 * Flags the load as slow after fifteen seconds if the session was not ready on entry.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun markLoadSlowAfterDelay(session: LibrarySession, loadSlow: MutableState<Boolean>) {
    if (!session.ready) {
        delay(15_000)
        loadSlow.value = true
    }
}
