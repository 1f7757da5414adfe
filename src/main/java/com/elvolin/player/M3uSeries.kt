/*
 * Folds episode-titled items into series. Titles matching SnnEnn or NxNN get one parent entry per
 * source, lowercased name and category, and are re-emitted as episodes linked to that parent.
 * Other items pass through unchanged in their original order.
 */
package com.elvolin.player

import java.security.MessageDigest

object M3uSeries {
    private val patterns = listOf(
        Regex("^(.*?)[\\s._-]*\\bS(\\d{1,3})[\\s._-]*E(\\d{1,4})\\b(.*)$", RegexOption.IGNORE_CASE),
        Regex("^(.*?)[\\s._-]*\\b(\\d{1,2})x(\\d{1,3})\\b(.*)$", RegexOption.IGNORE_CASE)
    )

    fun group(items: List<LibraryItem>): List<LibraryItem> {
        val result = LinkedHashMap<String, LibraryItem>()
        val emittedEpisodes = LinkedHashSet<String>()
        items.forEach { item ->
            val match = patterns.firstNotNullOfOrNull { pattern -> pattern.find(item.title) }
            // Example: Show.Name S01E02 Pilot gives name Show.Name, season 1, episode 2 and suffix
            // Pilot. A title that starts with the code has a blank name and passes through
            // unchanged.
            val name = match?.groupValues?.get(1)?.trim(' ', '-', '_', '.', ':', '|').orEmpty()
            if (match == null || name.isBlank()) {
                result[item.id] = item
                return@forEach
            }
            val season = match.groupValues[2].toInt()
            val episode = match.groupValues[3].toInt()
            val key = MessageDigest.getInstance("SHA-256")
                .digest("${item.sourceId}|${name.lowercase()}|${item.category}".toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(24)
            val parentId = "${item.sourceId}:m3u-series:$key"
            // The parent copies the first matching item, without a URL, and is inserted ahead of
            // that episode.
            if (!result.containsKey(parentId)) {
                result[parentId] = item.copy(
                    id = parentId,
                    title = name,
                    url = "",
                    seriesId = key,
                    parentSeriesId = ""
                )
            }
            val baseId = "$parentId:episode:$season:$episode"
            // A repeated season and episode under one parent falls back to the item's own id, so
            // neither copy is lost.
            val episodeId = if (emittedEpisodes.add(baseId)) baseId else item.id
            val suffix = match.groupValues[4].trim(' ', '-', '_', '.', ':', '|')
            result[episodeId] = item.copy(
                id = episodeId,
                title = "Episode $episode${if (suffix.isBlank()) "" else " · " + suffix}",
                category = "Season $season",
                parentSeriesId = parentId,
                seasonNumber = season,
                episodeNumber = episode
            )
        }
        return result.values.toList()
    }
}
