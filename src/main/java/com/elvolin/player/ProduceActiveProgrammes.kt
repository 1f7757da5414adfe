/*
 * Inside a produceState producer, filters programmes for the active source on Dispatchers.Default,
 * then publishes the resulting list as state.
 */
package com.elvolin.player

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<Programme>>.produceActiveProgrammes(
    library: LibrarySession,
    activeSource: SourceProfile?
) {
    value = withContext(Dispatchers.Default) {
        filterActiveProgrammes(library, activeSource)
    }
}
