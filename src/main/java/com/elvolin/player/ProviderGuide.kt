/*
 * Fetches a short guide for one live channel from an Xtream Codes source and turns the JSON reply
 * into Programme entries. load checks the source type and stream ID, requests get_short_epg
 * through SourceClient.endpoint and passes the reply to parse. parse decodes titles and
 * descriptions with text and converts timestamps with parseTime. guideFailure maps guide errors to
 * messages for the user.
 */
package com.elvolin.player

import java.util.zip.ZipException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException

object ProviderGuide {

    fun load(
        source: SourceProfile,
        channel: LibraryItem,
        fetch: (String) -> String = HttpStreams::text,
    ): List<Programme> {

        if (source.type != "Xtream Codes") {
            throw IllegalArgumentException("This playlist needs an XMLTV guide.")
        }

        // For an id such as "src:live:123" this gives "123"; without ":live:" it is empty and
        // fails the next check.
        val streamId = channel.id.substringAfterLast(":live:", "")

        // The whole ID must be digits, so "12a" or "" is rejected.
        if (!Regex("\\d+").matches(streamId)) {
            throw IllegalArgumentException("The channel has no provider stream ID.")
        }

        // The fetch parameter lets a caller replace HttpStreams::text.
        val payload = fetch(
            SourceClient.endpoint(
                source,
                "get_short_epg",
                "&stream_id=$streamId&limit=12"
            )
        )

        return parse(payload, channel)
    }

    // Providers may send Base64-encoded text; keep the raw value when it does not decode cleanly.
    @OptIn(ExperimentalEncodingApi::class)
    fun text(value: String): String {

        if (value.isBlank()) return ""

        return runCatching {

            val decoded = String(
                Base64.Default.decode(value),
                Charsets.UTF_8
            )

            // A replacement character means the bytes were not valid UTF-8, and control characters
            // other than newline, carriage return and tab suggest binary; either way the raw value
            // is kept, as it is when decode throws.
            if (decoded.any { it == '\uFFFD' || (it.code < 0x20 && it !in "\n\r\t") }) {
                value
            } else {
                decoded
            }

        }.getOrElse { value }
    }

    fun parse(
        payload: String,
        channel: LibraryItem
    ): List<Programme> {

        // A reply without an epg_listings array gives an empty list; text that is not a JSON
        // object makes JSONObject throw.
        val listings = JSONObject(payload)
            .optJSONArray("epg_listings")
            ?: return emptyList()

        return buildList {

            for (index in 0 until listings.length()) {

                val listing = listings.optJSONObject(index)
                    ?: continue

                // Entries with a missing or unusable start are skipped.
                val start = parseTime(listing, "start_timestamp")
                    ?: continue

                // stop_timestamp is preferred, with end_timestamp as the fallback.
                val stop = parseTime(listing, "stop_timestamp")
                    ?: parseTime(listing, "end_timestamp")
                    ?: continue

                val title = text(listing.optString("title"))

                // Skips entries that end at or before their start, or whose decoded title is
                // blank.
                if (stop <= start || title.isBlank()) {
                    continue
                }

                add(
                    Programme(
                        channelId = guideChannelId(channel),
                        title = title,
                        start = start,
                        stop = stop,
                        description = text(
                            listing.optString("description")
                        ),
                        sourceId = channel.sourceId
                    )
                )
            }

        }.distinctBy {
            // For entries sharing channel, start and title, the first one is kept; the result is
            // ordered by start.
            Triple(it.channelId, it.start, it.title)
        }.sortedBy { it.start }
    }

    // Seconds to milliseconds; rejects values that are non-positive or would overflow.
    private fun parseTime(
        listing: JSONObject,
        name: String
    ): Long? {

        val value = listing
            .optString(name)
            .toLongOrNull()
            ?: return null

        // The Long.MAX_VALUE / 1000 bound keeps the multiply below from overflowing; zero and
        // negatives are rejected too.
        if (value <= 0L || value >= Long.MAX_VALUE / 1_000) {
            return null
        }

        return value * 1_000L
    }
}

/**
 * GuideUnavailable keeps its own message, XML and zip failures get fixed texts, and anything else
 * goes to updateFailure.
 */
fun guideFailure(error: Exception): String =
    when (error) {

        is GuideUnavailable -> error.message.orEmpty()

        is XmlPullParserException ->
            "The provider returned an unreadable XMLTV guide. Saved schedules were kept."

        is ZipException ->
            "The provider returned a damaged compressed guide. Saved schedules were kept."

        else -> updateFailure(error)
    }
