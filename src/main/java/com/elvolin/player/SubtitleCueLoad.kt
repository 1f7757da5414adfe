/*
 * Loads cues for a selection; a blank file name yields an empty list, and store failures come back
 * as a failed Result.
 */
package com.elvolin.player


suspend fun loadSubtitleCues(selection: SubtitleSelection, playback: SubtitlePlayback): Result<List<SubtitleCue>> =
    if (selection.file.isBlank()) Result.success(emptyList())
    else runCatching { playback.store.cues(selection) }
