/*
 * Supplies a focus-properties block that marks an element as focusable.
 */
package com.elvolin.player

import androidx.compose.ui.focus.FocusProperties

private object CanFocusProperties : (FocusProperties) -> Unit {
    override fun invoke(props: FocusProperties) { props.canFocus = true }
}
