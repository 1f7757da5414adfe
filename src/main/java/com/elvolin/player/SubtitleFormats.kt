package com.elvolin.player

import java.nio.charset.Charset

// Parses SRT and WebVTT subtitles into timed cues and looks up the text shown at a playback position.
object SubtitleFormats {
    const val MAX_BYTES = 2 * 1024 * 1024

    // Accepts SRT and WebVTT timings with comma or dot separators and optional hours.
    private fun time(value: String): Long? = value.replace(',', '.').split(':').takeIf { it.size in 2..3 }?.let { parts ->
        val second = parts.last().toDoubleOrNull() ?: return null
        val minute = parts[parts.lastIndex - 1].toLongOrNull() ?: return null
        val hour = if (parts.size == 3) parts[0].toLongOrNull() ?: return null else 0L
        if (!second.isFinite() || second !in 0.0..<60.0 || minute !in 0..<60 || hour < 0 || hour > 999) return null
        hour * 3_600_000 + minute * 60_000 + (second * 1000).toLong()
    }

    // Rejects oversized input and returns the cues ordered by start time.
    fun parse(bytes: ByteArray): List<SubtitleCue> {
        require(bytes.size <= MAX_BYTES) { "Subtitle is too large (maximum 2 MB)." }
        // Honor the UTF-16 byte-order mark; anything else is decoded as UTF-8.
        val charset = when {
            bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> Charsets.UTF_16LE
            bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> Charsets.UTF_16BE
            else -> Charsets.UTF_8
        }
        var text = String(
            bytes,
            charset,
        )
        // Invalid UTF-8 falls back to windows-1252.
        if ('\uFFFD' in text && charset == Charsets.UTF_8) text = String(bytes, Charset.forName("windows-1252"))
        val cues = mutableListOf<SubtitleCue>()
        val lines = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n').split('\n')
        var index = 0
        while (index < lines.size) {
            val timing = lines[index++].trim()
            if ("-->" !in timing) continue
            val parts = timing.split("-->", limit = 2)
            val start = time(parts[0].trim()) ?: continue
            val end = time(parts[1].trim().substringBefore(' ')) ?: continue
            val body = StringBuilder()
            while (index < lines.size && lines[index].isNotBlank()) {
                if (body.isNotEmpty()) body.append('\n')
                body.append(lines[index++])
            }
            var label = body.toString().replace(Regex("<[^>]*>"), "")
                .replace(Regex("\\{\\\\[^}]*\\}"), "")
                .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&nbsp;", " ").trim()
            if (end > start && label.isNotBlank()) cues += SubtitleCue(start, end, label.take(4000))
            require(cues.size <= 50_000) { "Too many subtitle cues." }
        }
        require(cues.isNotEmpty()) { "No readable SRT or WebVTT subtitles were found." }
        return cues.sortedBy { it.start }
    }

    // Returns the text of cues active at the delayed playback position, looking back at most eight cues.
    fun at(cues: List<SubtitleCue>, position: Long, delay: Long): String {
        val target = position - delay
        var low = 0
        var high = cues.size
        while (low < high) {
            val middle = (low + high) / 2
            if (cues[middle].start <= target) low = middle + 1 else high = middle
        }
        return cues.subList((low - 8).coerceAtLeast(0), low).filter { it.end > target }
            .joinToString("\n") { it.text }
    }
}

// Text shown while playback is wanted but buffering; empty otherwise.
fun playbackConnectionNotice(buffering: Boolean, wantsPlayback: Boolean, firstPicture: Boolean) =
    if (buffering && wantsPlayback) if (firstPicture) "Reconnecting…" else "Loading…" else ""
