package com.elvolin.player

import org.json.JSONObject
import java.util.Locale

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

/** What the provider returns for a series: its details and its playable episodes. */
data class SeriesDetails(val details: MediaDetails, val episodes: List<LibraryItem>)

/**
 * Missing keys give an empty optString and a literal "null" counts as absent; the result is empty
 * when no key has a value.
 */
private fun JSONObject.firstNonBlank(vararg keys: String): String =
    keys.firstNotNullOfOrNull { key ->
        optString(key).takeIf { it.isNotBlank() && it != "null" }
    }.orEmpty()

fun readDetails(info: JSONObject): MediaDetails {
    // Takes the first 19xx or 20xx run in the text, so "2014-05-02" gives "2014"; text without one
    // gives an empty year.
    val year = info.firstNonBlank("releaseDate", "releasedate", "release_date", "year")
        .let { Regex("(?:19|20)\\d{2}").find(it)?.value.orEmpty() }
    return MediaDetails(
        year = year,
        director = info.firstNonBlank("director", "creator"),
        genre = info.firstNonBlank("genre"),
        plot = info.firstNonBlank("plot", "description"),
        duration = info.firstNonBlank("duration"),
        artwork = info.firstNonBlank("movie_image", "cover"),
        rating = providerRating(info),
    )
}

/** Returns the item direction steps away from the queue item identified by id. */
fun adjacentItem(queue: List<LibraryItem>, id: String, direction: Int): LibraryItem? =
    queue.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { queue.getOrNull(it + direction) }

/**
 * Selects the most recently watched episode, ignoring progress entries that
 * do not belong to the given episodes or have no playback position.
 */
fun latestEpisode(episodes: List<LibraryItem>, progress: List<WatchProgress>): LibraryItem? {
    val ids = episodes.mapTo(mutableSetOf(), LibraryItem::id)
    val lastWatched = progress.filter { it.itemId in ids && it.positionMs > 0L }.maxByOrNull { it.updatedAt }
    return episodes.firstOrNull { it.id == lastWatched?.itemId }
}

/**
 * Returns a normalized "x/10" value from the provider's rating fields in info.
 */
fun providerRating(info: JSONObject): String =
    providerRating(info.optString("rating"), info.optString("rating_5based"))

/**
 * Returns a normalized "x/10" value from provider fields. The five-point
 * rating takes precedence over the ten-point one.
 */
fun providerRating(rating: String?, ratingOutOfFive: String?): String {
    fun score(raw: String?, maximum: Double): Double? =
        raw?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 && it <= maximum }

    // A five-point "4.25" doubles to 8.5, printing "8.5/10". Zero, negative, non-finite or
    // over-maximum values fall through; if neither is usable the result is empty.
    val normalized = score(ratingOutOfFive, 5.0)?.let { it * 2.0 }
        ?: score(rating, 10.0)
        ?: return ""
    // Locale.US keeps a decimal point whatever the device locale.
    return "%.1f/10".format(Locale.US, normalized)
}

/** Orders episodes by season number, then by episode number. */
fun orderedEpisodes(episodes: List<LibraryItem>): List<LibraryItem> =
    episodes.sortedWith(compareBy(LibraryItem::seasonNumber, LibraryItem::episodeNumber))