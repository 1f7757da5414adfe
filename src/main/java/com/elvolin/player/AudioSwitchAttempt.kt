/*
 * Snapshot of an audio track switch: previous and target selection parameters, playback position,
 * playing flag and start time.
 */
package com.elvolin.player

import androidx.media3.common.TrackSelectionParameters

internal data class AudioSwitchAttempt(
    val previous: TrackSelectionParameters,
    val target: TrackSelectionParameters,
    val position: Long,
    val wasPlaying: Boolean,
    val started: Long
)
