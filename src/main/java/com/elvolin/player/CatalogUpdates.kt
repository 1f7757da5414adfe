/*
 * Merges one freshly fetched catalog section from a source into the library and returns a new
 * state. The source's stored items in that section are replaced by the incoming list, after M3U
 * entries are matched to stored ones so their ids carry over. In the Series section, stored
 * children of series that are still present are kept. The source record then gets a new timestamp
 * for the section and loses that section's error.
 */
package com.elvolin.player

internal fun mergeCatalogSection(
    state: LibraryState,
    source: SourceProfile,
    section: String,
    incoming: List<LibraryItem>,
    now: Long
): LibraryState {
    val current = state.items.filter {
        it.sourceId == source.id && it.section == section
    }
    // An empty fetch is refused only when it would wipe stored items; an empty fetch into an empty
    // section goes ahead.
    if (incoming.isEmpty() && current.isNotEmpty()) {
        throw CatalogUpdateException(
            "The provider returned an empty $section catalog. Your saved content, favorites and progress were kept."
        )
    }
    // For other source types this map stays empty, so every incoming item keeps its own id.
    val currentByIdentity = if (source.type == "M3U") {
        current.groupBy { it.catalogSectionIdentity() }
    } else emptyMap()
    val incomingIdentityCounts = if (source.type == "M3U") {
        incoming.groupingBy { it.catalogSectionIdentity() }.eachCount()
    } else emptyMap()
    // Unique M3U entries keep the id of their stored counterpart
    val normalizedIncoming = incoming.map { item ->
        val identity = item.catalogSectionIdentity()
        // singleOrNull gives null when two stored items share an identity, so ambiguous matches
        // keep the incoming id.
        val previous = currentByIdentity[identity]?.singleOrNull()
        if (
            previous == null ||
            incomingIdentityCounts[identity] != 1 ||
            item.seriesId.isNotBlank() ||
            item.parentSeriesId.isNotBlank()
        ) {
            item
        } else {
            item.copy(id = previous.id)
        }
    }
    val incomingSeriesIds = normalizedIncoming
        .filter { it.seriesId.isNotBlank() }
        .map { it.id }
        .toSet()
    val incomingEpisodeIds = normalizedIncoming
        .filter { it.parentSeriesId.isNotBlank() }
        .map { it.id }
        .toSet()
    // Stored items whose parent is still an incoming series stay in the Series section, unless
    // they are themselves an incoming episode.
    val compatibilitySeries = when (section) {
        "Series" -> current.filter {
            it.parentSeriesId in incomingSeriesIds &&
                it.id !in incomingEpisodeIds
        }
        else -> emptyList()
    }
    // Items from other sources and sections pass through unchanged, while this section is rebuilt
    // from scratch.
    val nextItems = state.items
        .filterNot { it.sourceId == source.id && it.section == section } +
        normalizedIncoming +
        compatibilitySeries
    val nextSources = state.sources.map { candidate ->
        if (candidate.id == source.id) {
            candidate.copy(
                epgUrl = source.epgUrl,
                expiresAt = source.expiresAt,
                updates = candidate.updates + (section to now),
                errors = candidate.errors - section
            )
        } else {
            candidate
        }
    }
    return state.copy(items = nextItems, sources = nextSources)
}

/**
 * All fields except parentSeriesId are trimmed, so surrounding whitespace alone does not break a
 * match.
 */
private fun LibraryItem.catalogSectionIdentity(): String = listOf(
    epgId.trim(),
    title.trim(),
    category.trim(),
    parentSeriesId
).joinToString("|ai|")
