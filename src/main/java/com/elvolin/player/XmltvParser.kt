/*
 * Turns XMLTV guide text into a start-sorted list of Programme records. The parse loop walks
 * pull-parser tokens and keeps the current programme's channel, times, title and description in
 * local variables. These are reset when a programme element opens and checked when it closes.
 * timestamp converts the start and stop attributes into epoch milliseconds. Channel and
 * time-window filters are applied before a record is added.
 */
package com.elvolin.player

import java.io.Reader
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object XmltvParser {
    fun timestamp(value: String): Long? {
        val trimmed = value.trim()
        val parts = trimmed.split(Regex("\\s+"))
        val dateTime = parts.firstOrNull().orEmpty()
        // Only all-digit values with date, hour, minute or second precision pass; an 8-digit value
        // is padded with six zeros to midnight of that day.
        if (dateTime.length !in setOf(8, 10, 12, 14) || dateTime.any { !it.isDigit() }) return null
        // With no offset part, the time is read as UTC.
        val offset = parts.getOrNull(1) ?: "+0000"
        if (!offset.matches(Regex("[+-]\\d{4}"))) return null
        return runCatching {
            SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply {
                // Strict parsing rejects out-of-range fields such as month 13. runCatching turns
                // any parse failure into null.
                isLenient = false
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(dateTime.padEnd(14, '0') + " " + offset)?.time
        }.getOrNull()
    }

    fun parse(xml: String, sourceId: String): List<Programme> = parse(StringReader(xml), sourceId)

    fun parse(
        input: Reader,
        sourceId: String,
        wantedChannels: Set<String>? = null,
        minStop: Long = Long.MIN_VALUE,
        maxStart: Long = Long.MAX_VALUE,
    ): List<Programme> {
        // Both the wanted ids and each programme's channel go through normalizedEpgId, so they are
        // compared in the same form.
        val wanted = wantedChannels?.mapTo(HashSet(), ::normalizedEpgId)
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        // A parser that refuses this feature is used anyway.
        runCatching { parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false) }
        parser.setInput(input)
        val programmes = mutableListOf<Programme>()
        var tvRootSeen = false
        var insideProgramme = false
        var channelId = ""
        var start: Long? = null
        var stop: Long? = null
        var title = ""
        var description = ""

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // Reject doctype declarations that define an internal subset or entities
            if (event == XmlPullParser.DOCDECL && parser.text.orEmpty().let { it.contains('[') || it.contains("ENTITY", ignoreCase = true) }) {
                throw IllegalArgumentException("EPG documents with entity declarations are not supported.")
            }
            if (event == XmlPullParser.START_TAG) {
                // nextText consumes the text up to the closing title or desc tag, so those end
                // tags never reach the loop.
                when (parser.name) {
                    "tv" -> tvRootSeen = true
                    "programme" -> {
                        insideProgramme = true
                        channelId = parser.getAttributeValue(null, "channel").orEmpty()
                        start = timestamp(parser.getAttributeValue(null, "start").orEmpty())
                        stop = timestamp(parser.getAttributeValue(null, "stop").orEmpty())
                        // Resetting here keeps an earlier programme's title or description from
                        // carrying over to one that lacks them.
                        title = ""
                        description = ""
                    }
                    "title" -> if (insideProgramme) title = parser.nextText()
                    "desc" -> if (insideProgramme) description = parser.nextText()
                }
            }
            if (event == XmlPullParser.END_TAG && parser.name == "programme") {
                insideProgramme = false
                val begin = start
                val end = stop
                // A programme is kept if it overlaps the window; with minStop 100 and maxStart
                // 200, 50–150 is kept but 200–300 is not.
                if (channelId.isNotBlank() && title.isNotBlank() && begin != null && end != null && end > begin &&
                    (wanted == null || normalizedEpgId(channelId) in wanted) &&
                    end > minStop && begin < maxStart
                ) {
                    programmes += Programme(channelId, title, begin, end, description, sourceId)
                }
            }
            // nextToken, unlike next, reports DOCDECL, which the entity check above needs.
            event = parser.nextToken()
        }
        // A document without a tv element fails even if no programmes were expected.
        if (!tvRootSeen) throw IllegalArgumentException("The source did not return XMLTV guide data.")
        return programmes.sortedBy { it.start }
    }
}
