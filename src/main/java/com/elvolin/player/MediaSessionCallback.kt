/*
 * Turns system media-session transport commands into the same key codes the key handler uses,
 * passing each to dispatchTransportKey along with the latestMediaKey State itself rather than its
 * current value.
 */
package com.elvolin.player

import android.media.session.MediaSession
import android.view.KeyEvent
import androidx.compose.runtime.State

class MediaSessionCallback(
    private val latestMediaKey: State<(Int, Int) -> Boolean>,
) : MediaSession.Callback() {
    override fun onPlay() = dispatchTransportKey(latestMediaKey, KeyEvent.KEYCODE_MEDIA_PLAY)

    override fun onPause() = dispatchTransportKey(latestMediaKey, KeyEvent.KEYCODE_MEDIA_PAUSE)

    override fun onSkipToNext() = dispatchTransportKey(latestMediaKey, KeyEvent.KEYCODE_MEDIA_NEXT)

    override fun onSkipToPrevious() = dispatchTransportKey(latestMediaKey, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
}
