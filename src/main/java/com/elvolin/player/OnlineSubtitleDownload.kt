/*
 * Downloads an online subtitle result and then either installs a single file directly, offers
 * several files for the user to choose from, or reports that none came back.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun downloadOnlineSubtitle(
    playback: SubtitlePlayback,
    result: OnlineSubtitle,
    player: Player,
    files: MutableState<List<SubtitleFile>>,
) {
    // The store download runs on the IO dispatcher, so the caller's context is not held up by it.
    val downloaded = withContext(Dispatchers.IO) { playback.store.download(result) }
    if (downloaded.size == 1) installOnlineSubtitle(playback, player, { files.value = it }, downloaded.single())
    else {
        files.value = downloaded
        // An empty result also clears the file list before the message is set.
        if (downloaded.isEmpty()) playback.message = "No subtitles available."
    }
}
