/*
 * Runs one source's catalog refresh and reports the outcome through message, either a success text
 * or the failure text from updateFailure.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState

internal suspend fun runCatalogRefresh(
    refresh: suspend (SourceProfile) -> Unit,
    source: SourceProfile,
    message: MutableState<String>,
    busy: MutableState<String>,
) {
    try {
        refresh(source)
        message.value = "Catalog refreshed."
    } catch (error: Exception) {
        message.value = "${updateFailure(error)} Completed sections remain saved."
    } finally {
        // Runs after success and after failure alike.
        busy.value = ""
    }
}
