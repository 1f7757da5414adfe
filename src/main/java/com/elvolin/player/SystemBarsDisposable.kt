/*
 * Hides the system bars again when its Compose effect is disposed, but only if enabled and a
 * controller is present.
 */
package com.elvolin.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class SystemBarsDisposable(
    private val enabled: Boolean,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        if (enabled) controller?.hide(WindowInsetsCompat.Type.systemBars())
    }
}
