/*
 * Turns an M3U playlist into a list of LibraryItem entries. validateHeader consumes input up to
 * the #EXTM3U line. parse then collects title, group, logo and tvg-id from directive lines into
 * pending variables, which the next URL line turns into an item and then clears. Each URL is
 * resolved against the playlist address, given a section from its path or group, and keyed by a
 * SHA-256 hex of the URL so repeats collapse into one entry.
 */
package com.elvolin.player

import java.io.BufferedReader
import java.io.Reader
import java.io.StringReader
import java.net.URI
import java.security.MessageDigest

object M3uParser {
    private val groupAttribute = Regex("group-title=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
    private val logoAttribute = Regex("tvg-logo=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
    private val idAttribute = Regex("tvg-id=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
    private val seriesGroup = Regex("(?i)\\b(series|episodes|tv shows)\\b")
    private val movieGroup = Regex("(?i)\\b(movies|films|vod)\\b")

    /**
     * Returns only when the first non-blank line starts with #EXTM3U, ignoring a leading
     * byte-order mark. End of input or any other first line throws, and the reader is left just
     * after the header.
     */
    fun validateHeader(reader: Reader) {
        val bufferedReader = reader as? BufferedReader ?: BufferedReader(reader)
        var scannedCharacters = 0
        while (true) {
            val line = bufferedReader.readLine()
            scannedCharacters += line?.length ?: 0
            // Only line lengths are counted, so this cap trips on a huge first line or a long run
            // of blank lines.
            if (scannedCharacters > 64 * 1024) {
                throw IllegalArgumentException("Playlist header was not found.")
            }
            if (line != null) {
                if (line.trim().isEmpty()) continue
                if (line.trimStart('\uFEFF').startsWith("#EXTM3U")) return
            }
            throw IllegalArgumentException(
                "The URL did not return an M3U playlist. Check the address and credentials."
            )
        }
    }

    fun parse(
        text: String,
        sourceUrl: String,
        fallbackSection: String = "Live TV"
    ): List<LibraryItem> {
        return parse(StringReader(text), sourceUrl, fallbackSection)
    }

    fun parse(
        reader: Reader,
        sourceUrl: String,
        fallbackSection: String = "Live TV",
        wantedSection: String? = null
    ): List<LibraryItem> {
        val bufferedReader = reader as? BufferedReader ?: BufferedReader(reader)
        // validateHeader gets this same buffered reader, so the header line it consumes is not
        // seen again by the loop below.
        validateHeader(bufferedReader)
        var pendingName = ""
        var pendingGroup = "Uncategorized"
        var pendingLogo = ""
        var pendingEpgId = ""
        // Keyed by URL hash, a repeated URL replaces the earlier item's data but keeps that item's
        // original position.
        val result = LinkedHashMap<String, LibraryItem>()
        val base = URI(sourceUrl)
        val sha256 = MessageDigest.getInstance("SHA-256")

        bufferedReader.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.startsWith("#EXT-X-TARGETDURATION") || line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                throw IllegalArgumentException("This is a video stream, not a channel playlist.")
            }
            when {
                line.startsWith("#EXTINF:") -> {
                    // The title follows the first comma outside quoted attribute values.
                    var inQuotes = false
                    // Example: in #EXTINF:-1 group-title="News, Sport",BBC One the comma inside
                    // the quotes is skipped, and the title becomes BBC One.
                    val commaIndex = line.indexOfFirst { character ->
                        if (character == '"') inQuotes = !inQuotes
                        character == ',' && !inQuotes
                    }
                    pendingName = if (commaIndex >= 0) line.substring(commaIndex + 1).trim() else ""
                    pendingGroup =
                        groupAttribute.find(line)?.groupValues?.get(1)?.takeIf(String::isNotBlank)
                            ?: "Uncategorized"
                    pendingLogo = logoAttribute.find(line)?.groupValues?.get(1).orEmpty()
                    pendingEpgId = idAttribute.find(line)?.groupValues?.get(1).orEmpty()
                }
                // An #EXTGRP line after #EXTINF overrides its group-title, but one placed before
                // #EXTINF is overwritten when #EXTINF resets the group.
                line.startsWith("#EXTGRP:") ->
                    pendingGroup = line.substringAfter(':').ifBlank { "Uncategorized" }
                line.isNotBlank() && !line.startsWith("#") -> {
                    // Relative lines resolve against the playlist URL. Lines that fail to parse,
                    // or that give a non-HTTP(S) or host-less address, are dropped without error.
                    val resolved = runCatching { base.resolve(line) }.getOrNull()
                    if (resolved != null && resolved.scheme in listOf("http", "https") && !resolved.host.isNullOrBlank()) {
                        val path = resolved.path.orEmpty().lowercase()
                        // The checks run in order, so a /movie/ path in a group named TV Shows
                        // still becomes Series.
                        val section = when {
                            path.contains("/series/") || seriesGroup.containsMatchIn(pendingGroup) -> "Series"
                            path.contains("/movie/") || movieGroup.containsMatchIn(pendingGroup) -> "Movies"
                            path.contains("/live/") -> "Live TV"
                            else -> fallbackSection
                        }
                        if (wantedSection == null || wantedSection == section) {
                            val url = resolved.toString()
                            // Lowercase hex of the 32-byte digest gives 64 characters; digest also
                            // resets sha256 for the next line.
                            val id = buildString(64) {
                                sha256.digest(url.toByteArray()).forEach { byte ->
                                    val value = byte.toInt() and 0xff
                                    append("0123456789abcdef"[value ushr 4])
                                    append("0123456789abcdef"[value and 0x0f])
                                }
                            }
                            result[id] = LibraryItem(
                                id = id,
                                title = pendingName.ifBlank { "Untitled channel" },
                                url = url,
                                category = pendingGroup,
                                section = section,
                                artwork = pendingLogo,
                                epgId = pendingEpgId
                            )
                        }
                    }
                    // Pending metadata is cleared after every URL line, accepted or not, so it
                    // never carries over to the next entry.
                    pendingName = ""
                    pendingGroup = "Uncategorized"
                    pendingLogo = ""
                    pendingEpgId = ""
                }
            }
        }
        // With a section filter an empty list is a valid result; only an unfiltered parse treats
        // it as an error.
        if (wantedSection == null && result.isEmpty()) {
            throw IllegalArgumentException("No playable HTTP or HTTPS items were found.")
        }
        return result.values.toList()
    }
}
