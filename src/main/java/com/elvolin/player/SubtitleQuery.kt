/*
 * Describes a subtitle search and builds one from a library item by cleaning its title and
 * extracting year, season and episode. The from builder never sets language, so it stays empty.
 */
package com.elvolin.player

data class SubtitleQuery(
    val title: String,
    val type: String = "movie",
    val year: String = "",
    val season: String = "",
    val episode: String = "",
    val language: String = "",
) {
    companion object {
        fun from(item: LibraryItem, seriesTitle: String = ""): SubtitleQuery {
            val raw = seriesTitle.ifBlank { item.title }
            // Prefers a bracketed year such as (1999); a bare year counts only if it is not the
            // whole title, so a title of just 2012 stays the name.
            val year =
                Regex("""[(\[](?:19|20)\d{2}[)\]]""").findAll(raw).lastOrNull()
                    ?: Regex("""\b(?:19|20)\d{2}\b""").findAll(raw).lastOrNull()?.takeIf { raw.trim() != it.value }

            // Removes the year, bracketed tags, a short uppercase prefix, episode codes and
            // quality tags, so "EN - Heat (1995) 1080p" becomes "Heat".
            val name =
                (year?.let { raw.removeRange(it.range) } ?: raw)
                    .replace(Regex("""\[[^\]]*\]"""), "")
                    .replace(Regex("""^[A-Z]{2,3}\s*[-|:]\s*"""), "")
                    .replace(Regex("""(?i)\bS\d{1,3}[ ._-]*E\d{1,4}\b"""), "")
                    .replace(Regex("""(?i)\b(?:4K|UHD|FHD|HD|1080p|720p)\b"""), "")
                    .trim(' ', '-', '–', ':', '|', '.', '_')

            // Metadata is preferred; otherwise the episode comes from the title and the season from the category.
            val episode = item.episodeNumber.takeIf { it > 0 }?.toString()
                ?: Regex("""(?i)\b(?:S\d{1,3}[ ._-]*E|Episode\s*|E)(\d{1,4})\b""").find(item.title)?.groupValues?.get(1).orEmpty()
            val season = item.seasonNumber.takeIf { it > 0 }?.toString()
                ?: Regex("(?i)Season\\s+(\\d+)").find(item.category)?.groupValues?.get(1).orEmpty()

            // Only the Series section maps to tv, and the year loses its brackets.
            return SubtitleQuery(
                name,
                if (item.section == "Series") "tv" else "movie",
                year?.value?.trim('(', ')', '[', ']').orEmpty(),
                season,
                episode,
            )
        }
    }
}
