package com.elvolin.player

// ─── Library model ──────────────────────────────────────────────────────────
// One entry of the user's library.

data class LibraryItem(
    val id: String, val title: String, val url: String, val category: String, val section: String,
    val artwork: String = "", val epgId: String = "", val sourceId: String = "legacy",
    val seriesId: String = "", val parentSeriesId: String = "",
    val addedAt: Long = 0L, val seasonNumber: Int = 0, val episodeNumber: Int = 0, val rating: String = ""
)
