/*
 * Searches online subtitles with the query's value at call time, passing refresh through to the
 * store.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState

suspend fun searchOnlineSubtitles(playback: SubtitlePlayback, refresh: Boolean, query: MutableState<SubtitleQuery>): List<OnlineSubtitle> =
    playback.store.search(query.value, refresh)
