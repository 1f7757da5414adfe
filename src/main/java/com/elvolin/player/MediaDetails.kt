package com.elvolin.player

/**
 * Every field defaults to empty, so partial metadata builds without nulls.
 */
data class MediaDetails(
    val year: String = "",
    val director: String = "",
    val genre: String = "",
    val plot: String = "",
    val duration: String = "",
    val artwork: String = "",
    val rating: String = ""
)

/** A series' own details with its playable episodes. */
data class SeriesDetails(val details: MediaDetails, val episodes: List<LibraryItem>)
