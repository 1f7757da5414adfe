package com.elvolin.player

import android.content.Context
import androidx.media3.exoplayer.source.MediaSource
import java.io.IOException

// Holds PlaybackScreen's offline path in the build until the downloads part brings in
// OfflineDownloads (OfflineDownloads.2.kt), which owns the download cache: until then no download
// is finished. Delete this file when that class is in the build.
class OfflineDownloads private constructor() {
    fun offlineSource(id: String): MediaSource = throw IOException("Downloaded video was not found.")

    companion object {
        fun get(context: Context): OfflineDownloads = OfflineDownloads()
    }
}
