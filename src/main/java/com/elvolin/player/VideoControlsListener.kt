/*
 * Mirrors player events into Compose state for the video controls. Track lists, the playing flag
 * and the playback state are copied as they change. A video size change reapplies the aspect
 * setting to the PlayerView, and reaching the end of media reveals the controls.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.ui.PlayerView

class VideoControlsListener(
    private val view: PlayerView,
    private val enabled: Boolean,
    private val player: Player,
    private val aspect: MutableState<String>,
    private val textScale: MutableFloatState,
    private val tracks: MutableState<Tracks>,
    private val playing: MutableState<Boolean>,
    private val playbackState: MutableIntState,
    private val shown: MutableState<Boolean>,
    private val touched: MutableLongState,
) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Deferred through view.post so applyAspect runs later on the view's thread, outside this
        // player callback.
        view.post { applyAspect(enabled, view, player, aspect, textScale) }
    }

    override fun onTracksChanged(newTracks: Tracks) = setTracks(tracks, newTracks)

    override fun onIsPlayingChanged(isPlaying: Boolean) = setPlaying(playing, isPlaying)

    override fun onPlaybackStateChanged(newState: Int) {
        setPlaybackState(playbackState, newState)
        // Only STATE_ENDED reveals the controls; every other state just updates playbackState.
        if (newState == Player.STATE_ENDED) show(shown, touched)
    }
}
