package com.elvolin.player

// One row in the downloads list: a heading or an offline entry.
private data class DownloadRow(
    val heading: String = "",
    val entry: OfflineEntry? = null,
)
