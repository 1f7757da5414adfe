/*
 * Effect body that maps an item's id to its focus requester for as long as the effect lives.
 */
package com.elvolin.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

private class RegisterItemFocus(
    private val itemFocus: MutableMap<String, FocusRequester>,
    private val item: LibraryItem,
    private val requester: FocusRequester,
) : DisposableEffectScope.() -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        itemFocus[item.id] = requester
        // Disposal removes by id alone, so it also drops a requester that another effect stored
        // under the same id.
        return scope.onDispose { itemFocus.remove(item.id) }
    }
}
