/*
 * Copies every focus change into a shared Boolean, so it holds true exactly while the element is
 * focused.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class FocusStateHandler(
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.isFocused
    }
}
