/*
 * Captures one channel and its shared selection, full-screen and error states as a no-argument
 * callback that forwards them all to select.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState

internal class ChannelSelectAction(
    private val channel: LibraryItem,
    private val selected: MutableState<LibraryItem?>,
    private val fullScreen: MutableState<Boolean>,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        select(selected, fullScreen, error, channel)
    }
}
