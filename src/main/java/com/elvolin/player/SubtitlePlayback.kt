package com.elvolin.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SubtitlePlayback(
    val store: SubtitleStore,
    val itemId: String,
    val initialQuery: SubtitleQuery,
) {
    var selection by mutableStateOf(SubtitleSelection())
    var cues by mutableStateOf<List<SubtitleCue>>(emptyList())
    var message by mutableStateOf("")
    var restored by mutableStateOf(false)
    val external: Boolean get() = selection.enabled && selection.track == "external" && cues.isNotEmpty()

    // Applies the selection and persists it for this item.
    fun update(value: SubtitleSelection) {
        selection = value
        store.save(itemId, value)
    }

    // Selects a track; only the external track enables subtitles.
    fun track(value: String) = update(selection.copy(enabled = value == "external", track = value))
}
