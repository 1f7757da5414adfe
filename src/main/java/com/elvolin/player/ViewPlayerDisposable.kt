/*
 * Undoes the view effect's registrations on disposal by removing the controls listener from the
 * player and the layout listener from the PlayerView, so neither fires afterwards.
 */
package com.elvolin.player

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

class ViewPlayerDisposable(
    private val player: Player,
    private val listener: VideoControlsListener,
    private val view: PlayerView,
    private val layoutListener: View.OnLayoutChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        view.removeOnLayoutChangeListener(layoutListener)
    }
}
