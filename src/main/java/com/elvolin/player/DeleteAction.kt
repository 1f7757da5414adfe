/*
 * When invoked, stores this entry in the shared delete state, replacing any earlier value.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState

internal class DeleteAction(
    private val entry: OfflineEntry,
    private val delete: MutableState<OfflineEntry?>,
) : () -> Unit {

    override fun invoke() {
        delete.value = entry
    }
}
