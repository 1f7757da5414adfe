/*
 * Click handler for one episode: in download mode it queues just that episode for download,
 * otherwise it plays it from its saved position, or from 0 ms when none is saved.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState

internal class EpisodeClickAction(
    private val download: (List<LibraryItem>) -> Unit,
    private val episode: LibraryItem,
    private val play: (LibraryItem, Long, List<LibraryItem>) -> Unit,
    private val progressList: List<WatchProgress>,
    private val ordered: List<LibraryItem>,
    private val downloadMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (downloadMode.value) {
            download(listOf(episode))
        } else {
            val progress = progressList.firstOrNull { it.itemId == episode.id }
            play(episode, progress?.positionMs ?: 0L, ordered)
        }
    }
}
