/*
 * Keeps a media library's catalog, programme guide, source settings and viewing progress as
 * encrypted JSON files in the app's files directory, using an AES/GCM key from the Android
 * Keystore that is passed to LibraryCrypto streams. On first section access, partitionCatalog
 * splits the older single catalog file into one file per source and section, then writes a marker
 * file so the split does not run again. All reads go through readRoot, a streaming parser that can
 * skip items or programmes, and all writes go through write, which fills a temporary file and
 * renames it over the target. The in-memory section cache and the last guide list let save skip
 * unchanged data. Most public methods are synchronized on the instance, which guards the cache
 * together with the files.
 */
package com.elvolin.player

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** Keeps the library encrypted in app-private storage. */
class LibraryStore(context: Context) {
    /**
     * Single-file format that holds items, programmes and state together. It is read only until
     * migration completes, and it is also writeCatalog's default target.
     */
    private val legacyFile = File(context.filesDir, "library.enc")
    private val guideFile = File(context.filesDir, "guide.enc")
    /**
     * Holds sources, favorites, progress, receipts and the active source. saveViewingState
     * rewrites it on every save.
     */
    private val stateFile = File(context.filesDir, "viewing-state.enc")
    private val directory = File(context.filesDir, "catalog-sections")
    /**
     * Its presence means migration has finished, so partitionCatalog then only removes a leftover
     * legacy file.
     */
    private val partitionMarker = File(context.filesDir, "catalog-sections.ready")
    private val removalFile = File(context.filesDir, "playlist-removal.enc")
    /**
     * Last item list known to be on disk for each section. save compares against it to skip
     * rewrites, so deleteCatalog and recoverSources must drop entries whose files they remove.
     */
    private val sectionCache = mutableMapOf<CatalogKey, List<LibraryItem>>()
    /**
     * Compared by reference in save, so only a different list instance causes the guide to be
     * rewritten.
     */
    private var lastProgrammes: List<Programme>? = null

    /**
     * A sections directory without the marker file does not count as a saved library.
     */
    fun hasSavedLibrary(): Boolean =
        legacyFile.exists() || stateFile.exists() || partitionMarker.exists()

    /**
     * Hex-encodes the SHA-256 digest of the id's UTF-8 bytes, two lowercase digits per byte, so
     * each prefix is exactly 64 characters long (a byte 0x0a becomes "0a").
     */
    private fun sourcePrefix(sourceId: String): String =
        MessageDigest.getInstance("SHA-256").digest(sourceId.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Produces a name of the form "<64 hex>-<section index>.enc". A section missing from
     * catalogSections would give index -1, and loadSection rules this out with require.
     */
    private fun sectionFile(key: CatalogKey): File =
        File(directory, "${sourcePrefix(key.sourceId)}-${catalogSections.indexOf(key.section)}.enc")

    /**
     * Returns the id of a removal that was begun but not finished, or null. openMetadata returns
     * unprefixed text unchanged.
     */
    @Synchronized
    fun pendingRemoval(): String? = removalFile.takeIf { it.exists() }?.readText()?.let { openMetadata(it) }

    @Synchronized
    fun beginRemoval(id: String) {
        // The sealed id goes to a temporary file and is then renamed, so the removal file is
        // either absent or complete. A failed rename throws IllegalStateException.
        val temporary = File(removalFile.path + ".tmp")
        temporary.writeText(sealMetadata(id))
        check(temporary.renameTo(removalFile))
    }

    @Synchronized
    fun finishRemoval() {
        // Does nothing when no removal is pending.
        if (removalFile.exists()) check(removalFile.delete())
    }

    /**
     * Migrates the legacy file and may be called repeatedly. Every section access calls it first.
     */
    private fun partitionCatalog() {
        if (partitionMarker.exists()) {
            if (legacyFile.exists()) check(legacyFile.delete()) { "Could not finish catalog migration." }
            return
        }
        // Throws when the directory is missing and cannot be created.
        check(directory.exists() || directory.mkdirs())
        // Programmes are parsed only when they will be migrated. A missing legacy file yields an
        // empty LibraryState, so a fresh install just gets an empty guide and the marker.
        val legacy = readRoot(legacyFile, includeProgrammes = !guideFile.exists())
        // The legacy guide is only migrated when no separate guide file exists yet.
        if (!guideFile.exists()) writeGuide(legacy.programmes)
        // Creates one file per (sourceId, section) pair. For example, source A with two "movies"
        // items and one "series" item produces two files, and items stored without a sourceId fall
        // under "legacy".
        legacy.items.groupBy { CatalogKey(it.sourceId, it.section) }.forEach { (key, items) ->
            writeCatalog(items, sectionFile(key))
        }
        // loadMetadata returns loadedSections as an empty set and guideLoaded as false. The save
        // here therefore writes only the state file and does not re-enter partitionCatalog.
        if (!stateFile.exists() && legacyFile.exists()) save(loadMetadata())
        // The marker is written only after every section file exists. An interruption before the
        // rename leaves the legacy file in place, and migration reruns from it.
        val temporary = File(partitionMarker.path + ".tmp")
        temporary.writeText("31")
        check(temporary.renameTo(partitionMarker))
        // The legacy file is deleted last, and only once the marker exists.
        if (legacyFile.exists()) check(legacyFile.delete()) { "Could not finish catalog migration." }
    }

    @Synchronized
    fun loadMetadata(): LibraryState {
        // Falls back to the legacy file before migration, and skips the bulky items and programmes
        // arrays.
        val state = readRoot(if (stateFile.exists()) stateFile else legacyFile, includeItems = false, includeProgrammes = false)
        val sources = state.sources.ifEmpty {
            // When only legacy data exists, a single source with id "legacy" is created. This
            // matches the sourceId given to legacy items that lack one, so migrated sections
            // belong to it.
            if (!legacyFile.exists() || stateFile.exists()) emptyList()
            else listOf(
                SourceProfile(
                    "legacy",
                    state.sourceName.ifBlank { "Imported library" },
                    "Imported",
                    ""
                )
            )
        }
        // With guideLoaded false and an empty loadedSections, saving this state unchanged writes
        // neither sections nor the guide.
        return state.copy(
            items = emptyList(),
            sources = sources,
            programmes = emptyList(),
            guideLoaded = false,
            loadedSections = emptySet()
        )
    }

    @Synchronized
    fun loadSection(key: CatalogKey): List<LibraryItem> {
        // Throws IllegalArgumentException for an unknown section.
        require(key.section in catalogSections)
        partitionCatalog()
        // The first read is cached even when the file is missing, in which case readRoot returns
        // an empty list.
        return sectionCache.getOrPut(key) { readRoot(sectionFile(key)).items }
    }

    @Synchronized
    fun playlistItems(id: String): List<LibraryItem> =
        catalogSections.flatMap { section -> loadSection(CatalogKey(id, section)) }

    @Synchronized
    fun playlistItemsForRemoval(id: String): List<LibraryItem> {
        partitionCatalog()
        return catalogSections.flatMap { section ->
            val key = CatalogKey(id, section)
            // Unlike playlistItems, this does not fill the cache. A section that cannot be read
            // counts as empty, so removal can still proceed.
            sectionCache[key] ?: runCatching { readRoot(sectionFile(key)).items }.getOrDefault(emptyList())
        }
    }

    @Synchronized
    fun deleteCatalog(id: String) {
        partitionCatalog()
        // The fixed-length hash plus a hyphen keeps one source's files from matching another
        // source's. A missing directory gives null, so nothing is deleted.
        directory.listFiles()?.filter { it.name.startsWith("${sourcePrefix(id)}-") }?.forEach {
            check(it.delete()) { "Could not remove saved catalog." }
        }
        // Without this, a later save could treat the deleted sections as unchanged and skip
        // writing them.
        sectionCache.keys.removeAll { it.sourceId == id }
    }

    private fun key(): SecretKey {
        // Returns the existing key under the alias, or generates one on first use.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey("altra.library", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                "altra.library",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    fun sealMetadata(value: String): String {
        val output = ByteArrayOutputStream()
        // The value is encrypted in memory, then Base64-encoded without line breaks and prefixed
        // with "enc:" so openMetadata can tell sealed values from plain ones.
        LibraryCrypto.output(output, key()).use { it.write(value.toByteArray()) }
        return "enc:" + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
    }

    fun openMetadata(value: String): String {
        // Values without the prefix are returned unchanged.
        if (!value.startsWith("enc:")) return value
        val bytes = Base64.decode(value.removePrefix("enc:"), Base64.DEFAULT)
        return LibraryCrypto.input(ByteArrayInputStream(bytes), key()).bufferedReader().use { it.readText() }
    }

    private fun JsonReader.readMap(): Map<String, String> = JsonStreams.fields(this)

    private fun JsonReader.readSource(): SourceProfile {
        val scalar = mutableMapOf<String, String>()
        var updates = emptyMap<String, Long>()
        var errors = emptyMap<String, String>()
        beginObject()
        // Named scalars are collected into a map, and the "updates" and "errors" objects are read
        // as maps. Update values that do not parse as Long are dropped.
        while (hasNext()) when (val name = nextName()) {
            "updates" -> updates = readMap().mapNotNull { (id, value) ->
                value.toLongOrNull()?.let { id to it }
            }.toMap()
            "errors" -> errors = readMap()
            else -> scalar[name] = JsonStreams.scalar(this)
        }
        endObject()
        // Missing fields become empty strings, except fallback, which defaults to "Live TV".
        // enabled is true unless the stored value is exactly "false".
        return SourceProfile(
            scalar["id"].orEmpty(),
            scalar["name"].orEmpty(),
            scalar["type"].orEmpty(),
            scalar["url"].orEmpty(),
            scalar["username"].orEmpty(),
            scalar["password"].orEmpty(),
            scalar["fallback"] ?: "Live TV",
            scalar["epgUrl"].orEmpty(),
            scalar["enabled"] != "false",
            scalar["expiresAt"].orEmpty(),
            updates,
            errors
        )
    }

    /**
     * block must consume exactly one array element per call, or the loop misreads the array.
     */
    private fun JsonReader.eachArray(block: () -> Unit) {
        beginArray()
        while (hasNext()) block()
        endArray()
    }

    private fun readRoot(
        target: File,
        includeItems: Boolean = true,
        includeProgrammes: Boolean = true
    ): LibraryState {
        // A missing file yields an empty state rather than an error.
        if (!target.exists()) return LibraryState()
        return JsonReader(
            LibraryCrypto.input(FileInputStream(target), key()).bufferedReader()
        ).use { reader ->
            val items = mutableListOf<LibraryItem>()
            val progress = mutableListOf<WatchProgress>()
            val favorites = mutableSetOf<String>()
            val receipts = mutableSetOf<String>()
            val sources = mutableListOf<SourceProfile>()
            val programmes = mutableListOf<Programme>()
            var sourceName = ""
            var activeSource = ""
            reader.beginObject()
            // Unknown top-level keys are skipped, so files with extra fields still load.
            while (reader.hasNext()) when (reader.nextName()) {
                "items" -> if (!includeItems) reader.skipValue() else reader.eachArray {
                    val values = reader.readMap()
                    items += LibraryItem(
                        values["id"].orEmpty(), values["title"].orEmpty(), values["url"].orEmpty(),
                        values["category"].orEmpty(), values["section"].orEmpty(), values["artwork"].orEmpty(), values["epgId"].orEmpty(), values["sourceId"] ?: "legacy",
                        values["seriesId"].orEmpty(),
                        values["parentSeriesId"].orEmpty(),
                        values["addedAt"]?.toLongOrNull() ?: 0L,
                        values["seasonNumber"]?.toIntOrNull() ?: 0,
                        values["episodeNumber"]?.toIntOrNull() ?: 0,
                        values["rating"].orEmpty()
                    )
                }
                "favorites" -> reader.eachArray { favorites += reader.nextString() }
                "remoteReceipts" -> reader.eachArray { receipts += reader.nextString() }
                "progress" -> reader.eachArray {
                    val values = reader.readMap()
                    progress += WatchProgress(
                        values["id"].orEmpty(), values["position"]?.toLongOrNull() ?: 0L,
                        values["duration"]?.toLongOrNull() ?: 0L, values["updated"]?.toLongOrNull() ?: 0L
                    )
                }
                "sources" -> reader.eachArray { sources += reader.readSource() }
                "programmes" -> if (!includeProgrammes) reader.skipValue() else reader.eachArray {
                    val values = reader.readMap()
                    programmes += Programme(
                        values["channelId"].orEmpty(),
                        values["title"].orEmpty(),
                        values["start"]?.toLongOrNull() ?: 0L,
                        values["stop"]?.toLongOrNull() ?: 0L,
                        values["description"].orEmpty(), values["sourceId"] ?: "legacy"
                    )
                }
                "sourceName" -> sourceName = JsonStreams.scalar(reader)
                "activeSourceId" -> activeSource = JsonStreams.scalar(reader)
                else -> reader.skipValue()
            }
            reader.endObject()
            // Any content after the root object makes require throw IllegalArgumentException.
            require(reader.peek() == JsonToken.END_DOCUMENT)
            LibraryState(
                items, progress, favorites, sourceName, sources, programmes, activeSource,
                remoteReceipts = receipts
            )
        }
    }

    @Synchronized
    fun load(includeGuide: Boolean = true): LibraryState {
        val metadata = loadMetadata()
        partitionCatalog()
        // Filtering on the "enc" extension excludes temporary files such as "x-0.enc.tmp", whose
        // extension is "tmp".
        val items = directory.listFiles()
            ?.filter { it.extension == "enc" }
            ?.flatMap { readRoot(it).items }
            .orEmpty()
        // A null loadedSections tells save that the whole catalog is present, so every section
        // becomes eligible for writing.
        val state = metadata.copy(
            items = items,
            programmes = if (includeGuide) loadGuide() else emptyList(),
            guideLoaded = includeGuide,
            loadedSections = null
        )
        // Refills the cache so a following save skips unchanged sections.
        items.groupBy { CatalogKey(it.sourceId, it.section) }.forEach { sectionCache[it.key] = it.value }
        return state
    }

    @Synchronized
    fun loadGuide(): List<Programme> {
        // Before migration, the guide is still held in the legacy file.
        val programmes = readRoot(if (guideFile.exists()) guideFile else legacyFile, includeItems = false, includeProgrammes = true).programmes
        // Stored so that save can detect an unchanged guide by identity.
        lastProgrammes = programmes
        return programmes
    }

    fun storageUsage(): Pair<Long, Long> {
        // Missing files have length 0. The first value covers catalog and state data, and the
        // second covers the guide alone.
        val library = legacyFile.length() + stateFile.length() + (directory.listFiles()?.sumOf { it.length() } ?: 0L)
        return library to guideFile.length()
    }

    private fun writeGuide(programs: List<Programme>) {
        write(guideFile) {
            beginObject()
            name("programmes")
            beginArray()
            programs.forEach {
                beginObject()
                fields(
                    "channelId" to it.channelId, "title" to it.title, "start" to it.start,
                    "stop" to it.stop, "description" to it.description, "sourceId" to it.sourceId
                )
                endObject()
            }
            endArray()
            endObject()
        }
    }

    @Synchronized
    fun recoverSources(): LibraryState {
        // Throws IllegalArgumentException when no separate state file exists.
        require(stateFile.exists()) { "No separate source state is available." }
        val state = readRoot(stateFile)
        // Keep copies of the current files before resetting them.
        val suffix = ".recovery-${System.currentTimeMillis()}"
        // copyTo refuses to overwrite by default, so an existing backup with the same suffix makes
        // recovery throw before anything is reset.
        if (legacyFile.exists()) legacyFile.copyTo(File(legacyFile.path + suffix))
        stateFile.copyTo(File(stateFile.path + suffix))
        if (guideFile.exists()) guideFile.copyTo(File(guideFile.path + suffix))
        val repaired = state.copy(
            items = emptyList(),
            // Receipts and the active source are kept; only the update and
            // error records of each source are cleared.
            sources = state.sources.map { it.copy(updates = emptyMap(), errors = emptyMap()) },
            programmes = emptyList()
        )
        // Replaces the guide with an empty one.
        writeGuide(emptyList())
        // Section files are copied into a timestamped sibling directory and then deleted. mkdirs
        // fails the check if that directory already exists.
        val moved = File(directory.parentFile, "catalog-recovery-${System.currentTimeMillis()}")
        val partitions = directory.listFiles()
        if (!partitions.isNullOrEmpty()) {
            check(moved.mkdirs())
            partitions.forEach { old ->
                old.copyTo(File(moved, old.name))
                check(old.delete())
            }
        }
        // Cleared because the cached sections and guide no longer match the files.
        sectionCache.clear()
        lastProgrammes = null
        save(repaired)
        return repaired
    }

    private fun write(target: File, block: JsonWriter.() -> Unit) {
        // The temporary file sits in the target's directory so the rename replaces the file in
        // place. If block throws, the target is left untouched.
        val temporary = File(target.parentFile, "${target.name}.tmp")
        JsonWriter(
            LibraryCrypto.output(FileOutputStream(temporary), key()).bufferedWriter()
        ).use { it.block() }
        check(temporary.renameTo(target)) { "Could not save library." }
    }

    private fun JsonWriter.fields(vararg values: Pair<String, Any>) =
        values.forEach { (field, content) ->
            name(field)
            // Numbers and booleans are written as JSON values, and everything else as its string
            // form.
            when (content) {
                is Number -> value(content)
                is Boolean -> value(content)
                else -> value(content.toString())
            }
        }

    private fun writeCatalog(items: List<LibraryItem>, target: File = legacyFile) {
        write(target) {
            beginObject()
            name("items"); beginArray(); items.forEach {
                beginObject()
                fields(
                    "id" to it.id, "title" to it.title, "url" to it.url, "category" to it.category,
                    "section" to it.section, "artwork" to it.artwork, "epgId" to it.epgId, "sourceId" to it.sourceId,
                    "seriesId" to it.seriesId,
                    "parentSeriesId" to it.parentSeriesId,
                    "addedAt" to it.addedAt,
                    "seasonNumber" to it.seasonNumber,
                    "episodeNumber" to it.episodeNumber,
                    "rating" to it.rating
                ); endObject()
            }; endArray(); endObject()
        }
    }

    @Synchronized
    fun save(state: LibraryState) {
        // Groups the items by (sourceId, section) pair.
        val partitioned = state.items.groupBy { CatalogKey(it.sourceId, it.section) }
        // Without explicit loaded sections, every section of every source is
        // written, including empty ones.
        val affected = state.loadedSections ?: (partitioned.keys + state.sources.flatMap { source ->
            catalogSections.map { CatalogKey(source.id, it) }
        })
        if (affected.isNotEmpty()) {
            partitionCatalog()
            affected.forEach { key ->
                val items = partitioned[key].orEmpty()
                // Write the section when it changed or has no file yet.
                if (sectionCache[key] != items || !sectionFile(key).exists()) writeCatalog(items, sectionFile(key))
                sectionCache[key] = items
            }
        }
        // The guide is written only when the state carries a loaded guide and either no file
        // exists or the list instance differs.
        if (state.guideLoaded && (!guideFile.exists() || lastProgrammes !== state.programmes)) {
            writeGuide(state.programmes)
            lastProgrammes = state.programmes
        }
        // The state file is rewritten on every save.
        saveViewingState(state)
    }

    @Synchronized
    fun saveViewingState(state: LibraryState) = write(stateFile) {
        beginObject()
        name("activeSourceId").value(state.activeSourceId)
        name("sourceName").value(state.sourceName)
        name("sources"); beginArray(); state.sources.forEach {
            beginObject()
            fields(
                "id" to it.id, "name" to it.name, "type" to it.type, "url" to it.url,
                "username" to it.username, "password" to it.password,
                "fallback" to it.fallback, "epgUrl" to it.epgUrl, "enabled" to it.enabled,
                "expiresAt" to it.expiresAt
            )
            name("updates"); beginObject()
            // Update times are written as numbers. readSource reads them back as strings and
            // converts them with toLongOrNull.
            it.updates.forEach { (id, value) -> name(id).value(value) }
            endObject()
            name("errors"); beginObject()
            it.errors.forEach { (id, error) -> name(id).value(error) }
            endObject()
            endObject()
        }; endArray()
        name("remoteReceipts"); beginArray(); state.remoteReceipts.forEach { value(it) }; endArray()
        name("favorites"); beginArray(); state.favorites.forEach { value(it) }; endArray()
        name("progress"); beginArray(); state.progress.forEach {
            beginObject(); fields("id" to it.itemId, "position" to it.positionMs, "duration" to it.durationMs, "updated" to it.updatedAt); endObject()
        }; endArray(); endObject()
    }

    companion object {
        /**
         * Delegates to HttpStreams.text.
         */
        fun fetch(url: String): String = HttpStreams.text(url)
    }
}
