/*
 * Builds a short episode label of the form "E<number> · <title>" by stripping provider tags, the
 * series name and episode codes from the raw title.
 */
package com.elvolin.player


fun episodeDisplayTitle(
    episode: LibraryItem,
    seriesTitle: String,
    fallbackNumber: Int = 0,
): String {
    val codeRegex = Regex("""(?i)\b(?:S\d{1,3}[ ._-]*E|Episode\s*|E)(\d{1,4})\b""")
    // A positive stored episode number wins, then the first code found in the title, then
    // fallbackNumber.
    val number = episode.episodeNumber.takeIf { it > 0 }
        ?: codeRegex.find(episode.title)?.groupValues?.get(1)?.toIntOrNull()
        ?: fallbackNumber
    var cleanTitle = episode.title.trim()
    
    // Remove leading provider tags like [EN], [HD] or "EN -".
    val prefixRegex = Regex("""^(?:\[[^]]{1,20}\]\s*|[A-Z]{2,3}\s*[-|:]\s*)""")
    cleanTitle = prefixRegex.replace(cleanTitle, "")
    val cleanSeries = prefixRegex.replace(seriesTitle.trim(), "")
    
    if (cleanSeries.isNotBlank()) {
        cleanTitle = Regex(
            """^${Regex.escape(cleanSeries)}(?=\s|[-:|·]|$)\s*[-:|·]?\s*""",
            RegexOption.IGNORE_CASE,
        ).replace(cleanTitle, "")
    }
    
    cleanTitle = codeRegex.replace(cleanTitle, "").trim(' ', '-', '–', '—', ':', '|', '·')
    // For example, "[EN] Show - S01E03 - Pilot" with series "Show" and episodeNumber 0 loses its
    // tag, then "Show - ", then "S01E03", giving "E3 · Pilot". With no number and nothing left,
    // the raw title is returned.
    return if (number > 0) "E$number" + if (cleanTitle.isNotBlank()) " · $cleanTitle" else "" else cleanTitle.ifBlank { episode.title }
}
