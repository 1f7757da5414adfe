/*
 * Keeps each item's subtitle choice and subtitle files, and fetches subtitles from a backend
 * service. Choices are saved as JSON in private preferences under a SHA-256 hash of the item id.
 * Files are stored under filesDir/subtitles with random UUID names. Local picks, ZIP archives and
 * backend downloads are size-capped by readLimited and checked by SubtitleFormats.parse before
 * they become SubtitleFile values. install then writes one to disk, saves the new selection and
 * deletes the previous file, while search keeps backend responses as on-disk cache files.
 */
package com.elvolin.player

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONObject

class SubtitleStore(private val context: Context, private val backend: String = BuildConfig.SUBTITLE_BACKEND) {
    private val prefs = context.getSharedPreferences("subtitles", Context.MODE_PRIVATE)
    private val directory = File(context.filesDir, "subtitles").apply { mkdirs() }
    private val gson = Gson()
    /**
     * Preference keys hold a 64-character hex digest, so the raw item id never appears in a key.
     */
    private fun sha256Hex(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    fun selection(itemId: String): SubtitleSelection {
        // A missing entry or JSON that Gson cannot read both fall through to the defaults below
        // instead of throwing.
        runCatching { prefs.getString("item:${sha256Hex(itemId)}", null)?.let { gson.fromJson(it, SubtitleSelection::class.java) } }.getOrNull()?.let { return it }
        val shared = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        // Defaults come from the shared "player" preferences; the track is "auto" unless
        // subtitle_auto is false, which gives "off".
        val position = shared.getInt("subtitle_position", 8); val delay = shared.getLong("subtitle_delay", 0L); val auto = if (shared.getBoolean("subtitle_auto", true)) "auto" else "off"
        return SubtitleSelection(delayMs = delay, position = position, track = auto)
    }
    fun save(itemId: String, value: SubtitleSelection) = prefs.edit().putString("item:${sha256Hex(itemId)}", gson.toJson(value)).apply()

    fun cues(value: SubtitleSelection): List<SubtitleCue> {
        // Only names in the form install generates are accepted, so a stored value such as
        // "../x.subtext" fails here and is never opened.
        require(Regex("[a-f0-9-]+\\.subtext").matches(value.file)) { "Saved subtitle is unavailable. Choose another file." }
        return SubtitleFormats.parse(FileInputStream(File(directory, value.file)).use { readLimited(it, SubtitleFormats.MAX_BYTES) })
    }

    fun install(itemId: String, file: SubtitleFile): SubtitleSelection {
        // Parsing first means invalid bytes are rejected before anything is written to disk.
        SubtitleFormats.parse(file.bytes)
        // The previous selection is read before saving so its file can still be deleted
        // afterwards.
        val old = selection(itemId); val stored = "${UUID.randomUUID()}.subtext"; File(directory, stored).writeBytes(file.bytes)
        val delay = context.getSharedPreferences("player", Context.MODE_PRIVATE).getLong("subtitle_delay", 0L)
        // Position and other fields carry over from the old selection, but the delay is reset to
        // the global player delay.
        val value = old.copy(file = stored, label = file.name.take(160), enabled = true, delayMs = delay, track = "external")
        save(itemId, value)
        // The old file is removed only after the new selection is saved. A name install would not
        // produce, such as one from the default selection, is left alone.
        if (Regex("[a-f0-9-]+\\.subtext").matches(old.file)) File(directory, old.file).delete()
        return value
    }

    fun local(uri: Uri): SubtitleFile {
        // If the query fails or returns no row, the name falls back to "Local subtitle".
        val name = runCatching { context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } }.getOrNull() ?: "Local subtitle"
        val bytes = context.contentResolver.openInputStream(uri)?.use { readLimited(it, SubtitleFormats.MAX_BYTES) } ?: error("Subtitle file could not be opened.")
        SubtitleFormats.parse(bytes); return SubtitleFile(name, bytes)
    }

    fun candidates(bytes: ByteArray): List<SubtitleFile> {
        // Anything without the ZIP "PK" signature is treated as a single subtitle file
        if (bytes.size < 2 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte()) {
            SubtitleFormats.parse(bytes); return listOf(SubtitleFile("Online subtitle", bytes))
        }
        // total counts bytes from every entry, including skipped ones, so the 8 MiB cap covers the
        // whole archive.
        val result = mutableListOf<SubtitleFile>(); var total = 0; var entries = 0; var lastError = ""
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // The 101st entry aborts the whole read.
                entries++; if (entries > 100) throw IllegalArgumentException("Subtitle archive has too many files.")
                // Entries that are not .srt or .vtt are still read, up to 2 MiB each, so their
                // size counts toward the cap.
                if (entry.isDirectory || entry.name.substringAfterLast('.').lowercase() !in listOf("srt", "vtt")) {
                    total += readLimited(zip, 2 * 1024 * 1024).size
                    if (total > 8 * 1024 * 1024) throw IllegalArgumentException("Subtitle archive is too large.")
                    continue
                }
                val raw = readLimited(zip, SubtitleFormats.MAX_BYTES); total += raw.size
                if (total > 8 * 1024 * 1024) throw IllegalArgumentException("Subtitle archive is too large.")
                // Both separators are stripped, e.g. "subs/en\movie.srt" becomes "movie.srt". A
                // parse failure only records its message, and just the last one is kept for the
                // error below.
                try { SubtitleFormats.parse(raw); result += SubtitleFile(entry.name.substringAfterLast('/').substringAfterLast('\\').take(160), raw) }
                catch (exception: Throwable) { lastError = exception.message.orEmpty().take(180) }
            }
        }
        if (result.isEmpty()) throw IllegalArgumentException("This archive contains no supported SRT or WebVTT subtitles. $lastError")
        return result
    }

    fun search(query: SubtitleQuery, refresh: Boolean = false): List<OnlineSubtitle> {
        val payload=gson.toJson(query)
        // Identical queries serialize to the same JSON and so share one cache file.
        val cache=File(directory,"search-${sha256Hex(payload)}.json")
        // Cached results are reused for six hours unless a refresh is requested
        val body=if(!refresh&&cache.exists()&&System.currentTimeMillis()-cache.lastModified()<6*60*60*1000L)cache.readText() else String(request("search",JSONObject(payload).put("refresh",refresh).toString(),2*1024*1024),Charsets.UTF_8).also{text->JSONObject(text).getJSONArray("results"); cache.writeText(text); pruneSearches()}
        val array=JSONObject(body).getJSONArray("results")
        // At most 100 results are returned. label and token are required, while a missing language
        // becomes an empty string.
        return (0 until array.length()).take(100).map{val value=array.getJSONObject(it); OnlineSubtitle(value.getString("label"),value.optString("language"),value.getString("token"))}
    }
    fun download(result: OnlineSubtitle): List<SubtitleFile> {
        val body = JSONObject().put("token", result.token).toString()
        // Only a non-ZIP response gets the "Online subtitle" name from candidates; it is renamed
        // to the search result's label.
        return candidates(request("download", body, 8 * 1024 * 1024)).map { file ->
            if (file.name == "Online subtitle") file.copy(result.label) else file
        }
    }

    private fun pruneSearches() {
        // Keeps the 50 most recently modified search caches and deletes the rest.
        directory.listFiles()?.filter { it.name.startsWith("search-") }?.sortedByDescending { it.lastModified() }?.drop(50)?.forEach { it.delete() }
    }

    private fun request(endpoint: String, body: String, limit: Int): ByteArray {
        val connection = (URL("$backend/v1/subtitles/$endpoint").openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx status falls into the non-2xx error branch.
            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = false
            doOutput = true; setRequestProperty("Content-Type", "application/json"); setRequestProperty("User-Agent", "ALtraPlayer/0.26")
        }
        try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Known statuses get specific messages; any other non-2xx status gets a generic retry
            // message.
            if (code !in 200..299) throw IllegalStateException(when (code) { 503 -> "Online subtitles are not configured yet. Embedded tracks remain available."; 429 -> "Subtitle request limit reached. Please try later."; 410 -> "This selection expired. Choose Search again."; else -> "Online subtitles are unavailable. Please retry later." })
            // The connection is disconnected in finally, whether the read succeeds or throws.
            return connection.inputStream.use { readLimited(it, limit) }
        } finally { connection.disconnect() }
    }

    companion object {
        // Reads the whole stream, failing once more than max bytes arrive
        fun readLimited(input: InputStream, max: Int): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The check runs before writing, so exactly max bytes is allowed. With max 10, 8
                // buffered bytes plus 3 more throws. The stream is not closed here; callers close
                // it.
                if (output.size() + read > max) throw IllegalArgumentException("Subtitle file is too large.")
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        }
    }
}
