/*
 * Pairs a downloaded library item with its series title, which defaults to blank.
 */
package com.elvolin.player

data class DownloadMeta(
    val item: LibraryItem,
    val seriesTitle: String = "",
)
