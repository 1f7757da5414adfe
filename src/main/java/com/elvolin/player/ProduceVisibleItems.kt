/*
 * Loads the session's visible items on Dispatchers.Default and publishes them as the produceState
 * value.
 */
package com.elvolin.player

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<LibraryItem>>.produceVisibleItems(
    library: LibrarySession
) {
    value = withContext(Dispatchers.Default) {
        loadVisibleItems(library)
    }
}
