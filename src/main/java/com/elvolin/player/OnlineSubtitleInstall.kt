/*
 * Installs a chosen subtitle file, passing any file list the install produces into the given
 * mutable state.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

suspend fun installSubtitleFile(file: SubtitleFile, playback: SubtitlePlayback, player: Player, files: MutableState<List<SubtitleFile>>) = installOnlineSubtitle(playback, player, { files.value = it }, file)
