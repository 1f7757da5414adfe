package com.elvolin.player

/**
 * total defaults to -1 rather than 0, unlike percent and bytes.
 */
data class OfflineEntry(
    val meta: DownloadMeta,
    val status: String,
    val percent: Float = 0f,
    val bytes: Long = 0L,
    val total: Long = -1L,
    // Why this download failed, in plain language.
    val error: String = "",
)
