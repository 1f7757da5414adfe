/*
 * Tears down the media-session wiring when its Compose effect is disposed. The lifecycle observer
 * and player listener are removed first, so the listener cannot publish to the session afterwards.
 * The session is then deactivated and released, and both steps are skipped if it is null.
 */
package com.elvolin.player

import android.media.session.MediaSession
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player

class MediaSessionDisposable(
    private val mediaLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: Player,
    private val listener: MediaSessionListener,
    private val session: MediaSession?,
) : DisposableEffectResult {
    override fun dispose() {
        mediaLifecycle.removeObserver(observer)
        player.removeListener(listener)
        session?.isActive = false
        session?.release()
    }
}
