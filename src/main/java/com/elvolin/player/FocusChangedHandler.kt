/*
 * Copies whether a focus event reports focus on the node or a descendant into shared state.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusChangedHandler(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {

    override fun invoke(focusState: FocusState) {
        focused.value = focusState.hasFocus
    }
}
