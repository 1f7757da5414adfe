/*
 * Groups programmes once by source and normalized channel id, so a channel's upcoming schedule
 * becomes a map lookup.
 */
package com.elvolin.player

class GuideIndex(programmes: List<Programme>) {
    private val schedules = programmes
        .groupBy { it.sourceId to normalizedEpgId(it.channelId) }
        .mapValues { (_, items) -> items.sortedBy(Programme::start) }

    fun schedule(channel: LibraryItem, now: Long): List<Programme> {
        val key = normalizedEpgId(guideChannelId(channel))
        // Channels with no derivable guide id get no schedule.
        if (key.isEmpty()) return emptyList()
        // Both source and key must match, and programmes whose stop is at or before now are
        // dropped while start order is kept.
        return schedules[channel.sourceId to key].orEmpty().filter { it.stop > now }
    }
}
