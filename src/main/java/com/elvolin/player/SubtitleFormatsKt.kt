@file:JvmName("SubtitleFormatsKt")

package com.elvolin.player

// Text shown while playback is wanted but buffering; empty otherwise.
fun playbackConnectionNotice(buffering: Boolean, wantsPlayback: Boolean, firstPicture: Boolean) =
    if (buffering && wantsPlayback) if (firstPicture) "Reconnecting…" else "Loading…" else ""
