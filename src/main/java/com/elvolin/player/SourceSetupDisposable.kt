/*
 * Reports busy as false through busyChanged when the effect is disposed.
 */
package com.elvolin.player

import androidx.compose.runtime.DisposableEffectResult

class SourceSetupDisposable(
    private val busyChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        busyChanged(false)
    }
}
