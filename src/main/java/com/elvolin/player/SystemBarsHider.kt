/*
 * Hides the system bars when the owning Compose effect is disposed; a null controller does
 * nothing.
 */
package com.elvolin.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class SystemBarsHider(
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.hide(WindowInsetsCompat.Type.systemBars())
    }
}
