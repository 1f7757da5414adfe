/*
 * Derives the key that links a channel to guide data: its configured EPG id, otherwise a stream
 * number taken from its id.
 */
package com.elvolin.player

fun normalizedEpgId(value: String): String = value.trim().lowercase()


fun guideChannelId(channel: LibraryItem): String {
    val configured = channel.epgId.trim()
    if (configured.isNotBlank()) return configured
    // An id ending in ":live:123" yields "@stream:123", while a missing marker or a tail with
    // non-digits gives an empty string.
    val stream = channel.id.substringAfterLast(":live:", "").takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }
    return stream?.let { "@stream:$it" }.orEmpty()
}
