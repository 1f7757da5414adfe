/*
 * Turns a saved source profile, either an M3U playlist or an Xtream Codes account, into account
 * checks, catalog items, episode lists, detail records and guide URLs. Each Xtream request goes
 * through endpoint, which calls base, so a malformed server address fails before anything is
 * fetched. Catalog data can arrive by two routes: load parses whole JSON responses through a fetch
 * function, while loadSection streams one section through a CatalogTransport. Only loadSection
 * fills in ratings and added times. Item ids take the form "sourceId:kind:id", and movieDetails
 * later reads the number back out of that form.
 */
package com.elvolin.player

object SourceClient {
    private fun validateAccount(user: org.json.JSONObject?) {
        // The expired check comes before the credential check, so an expired account gets the
        // expiry message even if auth is also false. A null user gives a null status, which never
        // equals "Expired".
        if (user?.optString("status").equals("Expired", true)) {
            throw AccountAccessException("This account has expired. Contact your provider.")
        }
        if (user == null || user.optString("auth") !in listOf("1", "true")) {
            throw AccountAccessException("The server rejected the username or password. Check your credentials.")
        }
        // A missing status defaults to "Active", so accounts that omit the field pass.
        if (!user.optString("status", "Active").equals("Active", true)) {
            throw AccountAccessException("This account is inactive. Contact your provider.")
        }
    }

    fun validate(
        source: SourceProfile,
        fetch: (String) -> String = LibraryStore::fetch,
        probe: (String) -> Unit = { HttpStreams.read(it, M3uParser::validateHeader) },
    ): SourceProfile {
        // M3U sources are only probed for a valid header, and their expiry is cleared.
        if (source.type == "M3U") { probe(source.url); return source.copy(expiresAt = "") }
        require(source.type == "Xtream Codes") { "Choose M3U or Xtream Codes." }
        val user = org.json.JSONObject(fetch(endpoint(source))).optJSONObject("user_info")
        validateAccount(user)
        // Only positive Unix timestamps that still fit in milliseconds count as an expiry date.
        val expiry = user!!.optString("exp_date").takeIf { it.toLongOrNull()?.let { seconds -> seconds > 0L && seconds < 9_223_372_036_854_775L } == true }
        return source.copy(expiresAt = expiry.orEmpty())
    }

    internal fun loadSection(source: SourceProfile, section: String, transport: CatalogTransport = HttpStreams): List<LibraryItem> {
        // The section name decides both the Xtream action and the section stored on each item, so
        // only these three values are accepted.
        require(section in listOf("Live TV", "Movies", "Series"))
        if (source.type == "M3U") {
            val items = transport.read(source.url) { M3uParser.parse(it, source.url, source.fallback, section) }
                .map { it.copy(id = "${source.id}:${it.id}", sourceId = source.id) }
            // Series from a playlist are grouped by M3uSeries. The other two sections keep one
            // item per playlist entry.
            return if (section == "Series") M3uSeries.group(items) else items
        }
        require(source.type == "Xtream Codes")
        val kind = if (section == "Live TV") "live" else if (section == "Movies") "vod" else "series"
        val action = if (section == "Live TV") "get_live_streams" else if (section == "Movies") "get_vod_streams" else "get_series"
        val categories = mutableMapOf<String, String>()
        // Categories are read before streams so each entry can look up its category name. An entry
        // without a category_id is filed under the empty-string key.
        transport.read(endpoint(source, "get_${kind}_categories")) { stream -> JsonStreams.rows(stream) { category ->
            categories[category["category_id"] ?: ""] = category["category_name"] ?: "Uncategorized"
        } }
        // A linked map keeps the first position of each id while later duplicates replace the
        // item, so every id appears once, in provider order.
        val items = linkedMapOf<String, LibraryItem>()
        transport.read(endpoint(source, action)) { stream -> JsonStreams.rows(stream) { entry ->
            val id = entry[if (kind == "series") "series_id" else "stream_id"] ?: ""
            // Entries whose id is missing or not all digits are skipped, because the id is pasted
            // raw into playback URLs and item ids.
            if (!id.matches(Regex("\\d+"))) return@rows
            val ext = entry["container_extension"]?.takeIf { it.matches(Regex("[a-zA-Z0-9]+")) } ?: "mp4"
            // Live streams always use ".ts", movies use the checked container extension, and
            // series get no URL because their episodes are fetched later.
            val url = if (kind == "series") "" else ("${base(source)}/${if (kind == "vod") "movie" else "live"}/${encode(source.username)}/${encode(source.password)}/$id.${if (kind == "live") "ts" else ext}")
            // addedAt takes "added", or else "last_modified", in seconds and multiplies by 1000.
            // For example, "1000" becomes 1000000, while a missing, zero or non-numeric value
            // gives 0.
            items["${source.id}:$kind:$id"] = LibraryItem("${source.id}:$kind:$id", entry["name"] ?: "Untitled", url, categories[entry["category_id"]] ?: "Uncategorized", section, entry[if (kind == "series") "cover" else "stream_icon"] ?: "", entry["epg_channel_id"] ?: "", source.id, if (kind == "series") id else "", rating = if (kind != "live") providerRating(entry["rating"], entry["rating_5based"]) else "").copy(addedAt = ((entry["added"] ?: entry["last_modified"])?.toLongOrNull()?.takeIf { it > 0L && it < 9_223_372_036_854_775L }?.times(1000L) ?: 0L))
        }
        }
        return items.values.toList()
    }

    fun discoverGuide(source: SourceProfile): String {
        // An explicit guide URL always wins. Xtream sources without one return the blank value
        // unchanged.
        if (source.epgUrl.isNotBlank() || source.type != "M3U") return source.epgUrl
        return HttpStreams.read(source.url) { reader ->
            val prefix = reader.readTextPrefix(64 * 1024)
            Regex("(?:x-tvg-url|url-tvg|tvg-url)=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(prefix)
                ?.groupValues?.get(1)?.substringBefore(',').orEmpty()
                .takeIf { it.isNotBlank() }?.let { runCatching { java.net.URI(source.url).resolve(it).toString() }.getOrDefault("") }
                ?: ""
        }
    }

    fun expiry(source: SourceProfile, fetch: (String) -> String = LibraryStore::fetch): String {
        if (source.type != "Xtream Codes") return ""
        // Unlike validate, this reads the expiry without checking auth or status. A missing
        // user_info block gives an empty result.
        val seconds = org.json.JSONObject(fetch(endpoint(source))).optJSONObject("user_info")?.optString("exp_date")
        return seconds?.takeIf { it.toLongOrNull()?.let { value -> value > 0L && value < 9_223_372_036_854_775L } == true }.orEmpty()
    }

    private fun base(source: SourceProfile): String {
        val parsed = java.net.URI(source.url.trim()) 
        // Credentials inside the URL are rejected because the username and password are always
        // added separately by endpoint and the stream URLs.
        require(parsed.scheme in listOf("http", "https") && !parsed.host.isNullOrBlank() && parsed.rawUserInfo == null) { "Enter an HTTP or HTTPS server URL without embedded credentials." }
        require(parsed.rawQuery == null && parsed.rawFragment == null) { "Enter only the server address, without query parameters." }
        // Trailing slashes are stripped so appended paths such as "/player_api.php" never contain
        // a doubled slash.
        return source.url.trim().trimEnd('/')
    }
    /**
     * URLEncoder turns spaces into "+", which are changed to "%20". A literal plus was already
     * encoded as "%2B", so "a b+c" becomes "a%20b%2Bc".
     */
    private fun encode(value: String) = java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    /**
     * extra is appended without encoding, so callers pass only pre-built parameters such as
     * "&series_id=" followed by a digits-only id.
     */
    fun endpoint(source: SourceProfile, action: String = "", extra: String = "") = buildString { append(base(source)).append("/player_api.php?username=").append(encode(source.username)).append("&password=").append(encode(source.password)); if (action.isNotBlank()) append("&action=").append(encode(action)); append(extra) }
    fun xmltvUrl(source: SourceProfile): String =
        if (source.epgUrl.isNotBlank()) source.epgUrl
        else if (source.type == "Xtream Codes") "${base(source)}/xmltv.php?username=${encode(source.username)}&password=${encode(source.password)}" else ""

    fun load(source: SourceProfile, fetch: (String) -> String = LibraryStore::fetch): List<LibraryItem> {
        require(source.type in listOf("M3U", "Xtream Codes")) { "Add an M3U or Xtream Codes source." }
        if (source.type == "M3U") {
            // The M3U path parses the whole fetched text with no section filter and prefixes each
            // id with the source id.
            return M3uParser.parse(fetch(source.url), source.url, source.fallback).map { it.copy(id = "${source.id}:${it.id}", sourceId = source.id) }
        }
        val account = org.json.JSONObject(fetch(endpoint(source)))
        val user = account.optJSONObject("user_info")
        // Like validation, this path accepts auth "1" or true.
        require(user != null && user.optString("auth") in listOf("1", "true") && user.optString("status", "Active").equals("Active", true)) { "The server rejected this account or the subscription is inactive." }
        val entries = mutableListOf<LibraryItem>()
        listOf(Triple("live", "Live TV", "get_live_streams"), Triple("vod", "Movies", "get_vod_streams"), Triple("series", "Series", "get_series")).forEach { (kind, section, action) ->
            val categories = org.json.JSONArray(fetch(endpoint(source, "get_${kind}_categories"))).let { array -> (0 until array.length()).associate { array.getJSONObject(it).optString("category_id") to array.getJSONObject(it).optString("category_name", "Uncategorized") } }
            val array = org.json.JSONArray(fetch(endpoint(source, action)))
            repeat(array.length()) { index ->
                val entry = array.getJSONObject(index)
                val id = entry.optString(if (kind == "series") "series_id" else "stream_id")
                if (!id.matches(Regex("\\d+"))) return@repeat
                val extension = entry.optString("container_extension", "mp4").let { if (it.matches(Regex("[a-zA-Z0-9]+"))) it else "mp4" }
                val segment = if (kind == "vod") "movie" else "live"
                val url = if (kind == "series") "" else "${base(source)}/$segment/${encode(source.username)}/${encode(source.password)}/$id.${if (kind == "live") "ts" else extension}"
                // Items built here carry no rating or addedAt, unlike those from loadSection.
                entries += LibraryItem("${source.id}:$kind:$id", entry.optString("name", "Untitled"), url, categories[entry.optString("category_id")] ?: "Uncategorized", section, entry.optString(if (kind == "series") "cover" else "stream_icon"), entry.optString("epg_channel_id"), source.id, if (kind == "series") id else "")
            }
        }
        // An account whose three sections yield no valid item is treated as an error rather than
        // an empty library.
        require(entries.isNotEmpty()) { "This account returned an empty catalog." }
        return entries
    }

    fun episodes(
        source: SourceProfile,
        series: LibraryItem,
        fetch: (String) -> String = LibraryStore::fetch,
    ): List<LibraryItem> {
        // The id is checked for digits first because it goes into the request URL without
        // encoding.
        require(series.seriesId.matches(Regex("\\d+")))
        val info = org.json.JSONObject(fetch(endpoint(source, "get_series_info", "&series_id=${series.seriesId}")))
        val parsed = parseEpisodes(source, series, info)
        require(parsed.isNotEmpty()) { "No playable episodes were returned." }
        return parsed
    }

    fun movieDetails(
        source: SourceProfile,
        item: LibraryItem,
        fetch: (String) -> String = LibraryStore::fetch,
    ): MediaDetails {
        // The numeric id is taken from the item id, so "src:vod:42" gives "42". Items without
        // ":vod:" give "", which fails the check.
        val id = item.id.substringAfterLast(":vod:", "")
        require(id.matches(Regex("\\d+"))) { "Movie details are unavailable for this source." }
        val response = org.json.JSONObject(fetch(endpoint(source, "get_vod_info", "&vod_id=$id")))
        // Some responses place details under "info" and others under "movie_data". An empty object
        // yields details with blank fields.
        val info = response.optJSONObject("info") ?: response.optJSONObject("movie_data") ?: org.json.JSONObject()
        val details = readDetails(info)
        return if (details.rating.isNotBlank()) details
        else details.copy(rating = providerRating(response.optJSONObject("movie_data") ?: org.json.JSONObject()))
    }

    fun seriesDetails(
        source: SourceProfile,
        item: LibraryItem,
        fetch: (String) -> String = LibraryStore::fetch,
    ): SeriesDetails {
        require(item.seriesId.matches(Regex("\\d+")))
        val response = org.json.JSONObject(fetch(endpoint(source, "get_series_info", "&series_id=${item.seriesId}")))
        // Only the key's presence is required, so an empty episodes object still returns details
        // with no episodes, unlike episodes(), which throws.
        require(response.has("episodes")) { "The provider did not return series details." }
        return SeriesDetails(readDetails(response.optJSONObject("info") ?: org.json.JSONObject()), parseEpisodes(source, item, response))
    }

    private fun parseEpisodes(source: SourceProfile, series: LibraryItem, info: org.json.JSONObject): List<LibraryItem> {
        val bySeason = info.optJSONObject("episodes") ?: return emptyList()
        val parsed = mutableListOf<LibraryItem>()
        // Season keys are sorted as numbers, so "10" follows "2", and keys that are not numbers go
        // last.
        bySeason.keys().asSequence().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }.forEach { season ->
            val array = bySeason.optJSONArray(season) ?: return@forEach
            val ordered = (0 until array.length()).map { it to array.getJSONObject(it) }
                .sortedBy { (index, entry) -> entry.optInt("episode_num", index + 1) }
            // index here is the position after sorting. It gives the fallback title and episode
            // number, so a missing episode_num can number differently from the sort key.
            ordered.forEachIndexed { index, (_, entry) ->
                val streamId = entry.optString("id")
                if (!streamId.matches(Regex("\\d+"))) return@forEachIndexed
                val extension = entry.optString("container_extension", "mp4").let { if (it.matches(Regex("[a-zA-Z0-9]+"))) it else "mp4" }
                parsed += LibraryItem(
                    id = "${source.id}:episode:$streamId",
                    title = entry.optString("title", "Episode ${index + 1}"),
                    url = "${base(source)}/series/${encode(source.username)}/${encode(source.password)}/$streamId.$extension",
                    category = "Season $season",
                    section = "Series",
                    artwork = entry.optJSONObject("info")?.optString("movie_image")?.takeIf(String::isNotBlank) ?: series.artwork,
                    sourceId = source.id,
                    parentSeriesId = series.id,
                    seasonNumber = season.toIntOrNull() ?: 0,
                    episodeNumber = entry.optInt("episode_num", index + 1),
                )
            }
        }
        return parsed
    }
}
