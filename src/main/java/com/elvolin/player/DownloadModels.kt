/*
 * Pure helpers for downloads: spotting streaming manifests, ordering library items and formatting
 * byte counts.
 */
package com.elvolin.player

import java.net.URI

/**
 * Checks the URL path, then the Content-Type without its parameters, then the leading body text.
 * An unparseable URL counts as an empty path, HLS is checked before DASH, and null means neither
 * matched.
 */
fun mediaMime(url: String, contentType: String, firstBytes: String): String? {
    val path = runCatching { URI(url).path.orEmpty().lowercase() }.getOrDefault("")
    val type = contentType.substringBefore(';').trim().lowercase()
    return when {
        path.endsWith(".m3u8") || "mpegurl" in type || firstBytes.trimStart().startsWith("#EXTM3U") ->
            "application/x-mpegURL"
        path.endsWith(".mpd") || type == "application/dash+xml" || "<MPD" in firstBytes ->
            "application/dash+xml"
        else -> null
    }
}

/**
 * Unknown order names return the same list unchanged, and the title sorts ignore case.
 */
fun sortedLibrary(items: List<LibraryItem>, order: String): List<LibraryItem> = when (order) {
    "Title A–Z" -> items.sortedBy { it.title.lowercase() }
    "Title Z–A" -> items.sortedByDescending { it.title.lowercase() }
    "Recently added" -> items.sortedByDescending { it.addedAt }
    else -> items
}

/**
 * Uses binary units, so 1536 bytes gives 1.5, which rounds to "2 KB". Any negative count reads as
 * an unknown size.
 */
fun byteSize(bytes: Long): String = when {
    bytes < 0 -> "Unknown size"
    bytes >= 1L shl 30 -> String.format("%.2f GB", bytes / 1_073_741_824.0)
    bytes >= 1L shl 20 -> String.format("%.1f MB", bytes / 1_048_576.0)
    else -> String.format("%.0f KB", bytes / 1024.0)
}
