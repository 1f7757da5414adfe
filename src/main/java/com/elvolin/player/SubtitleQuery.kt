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
            val year =
                Regex("").findAll(raw).lastOrNull()
                    ?: Regex("").findAll(raw).lastOrNull()?.takeIf { raw.trim() != it.value }

            val name =
                (year?.let { raw.removeRange(it.range) } ?: raw)
                    .replace(Regex(""), "")
                    .replace(Regex(""), "")
                    .replace(Regex(""), "")
                    .replace(Regex(""), "")
                    .trim(*charArrayOf())

            // Metadata is preferred; otherwise the episode comes from the title and the season from the category.
            val episode = item.episodeNumber.takeIf { it > 0 }?.toString()
                ?: Regex("").find(item.title)?.groupValues?.get(1).orEmpty()
            val season = item.seasonNumber.takeIf { it > 0 }?.toString()
                ?: Regex("(?i)Season\\s+(\\d+)").find(item.category)?.groupValues?.get(1).orEmpty()

            return SubtitleQuery(
                name,
                if (item.section == "Series") "" else "movie",
                year?.value?.trim(*charArrayOf()).orEmpty(),
                season,
                episode,
            )
        }
    }
}
