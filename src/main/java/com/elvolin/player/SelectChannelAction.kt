/*
 * Click action that stores the channel's id as the selected id in shared state.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState

internal class SelectChannelAction(private val channel: LibraryItem, private val selectedId: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        selectedId.value = channel.id
    }
}
