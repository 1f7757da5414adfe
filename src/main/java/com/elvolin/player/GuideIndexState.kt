@file:JvmName("GuideIndexKt")

package com.elvolin.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberGuideIndex(programmes: List<Programme>): State<GuideIndex?> {
    // The index is null until it has been built off the main thread.
    return produceState<GuideIndex?>(null, programmes) {
        // Reset first so a changed programme list never shows the stale index while the new one is
        // built.
        value = null
        value = withContext(Dispatchers.Default) { GuideIndex(programmes) }
    }
}
