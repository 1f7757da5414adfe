/*
 * Republishes session state from the player through publish each time playback starts or stops.
 */
package com.elvolin.player

import android.media.session.MediaSession
import androidx.media3.common.Player

class MediaSessionListener(
    private val session: MediaSession,
    private val player: Player,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        publish(session, player)
    }
}
