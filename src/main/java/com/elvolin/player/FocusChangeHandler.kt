/*
 * Focus listener that writes whether this node or a child has focus into focused.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusChangeHandler(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.hasFocus
    }
}
