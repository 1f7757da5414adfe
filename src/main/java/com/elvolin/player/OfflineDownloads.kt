/*
 * Manages offline video downloads on a Media3 DownloadManager that shares one SimpleCache and
 * database per process. add() records an item as pending in memory and in the "offline-pending"
 * preferences. A coroutine then waits its turn on a mutex, probes the URL, checks free space and
 * the storage limit, builds a DownloadRequest with DownloadHelper and hands it to the download
 * service; any failure becomes a message through downloadError(). A polling loop started in init
 * calls refresh() whenever the dirty flag is set or a download is active, and refresh() rebuilds
 * entries from the download index plus the pending items. The failure:, meta: and error:
 * preference keys are shared by the listener, refresh(), add() and remove(), and offlineSource()
 * plays completed downloads from the cache alone.
 */
package com.elvolin.player

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.source.MediaSource
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Arrays
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.DefaultRenderersFactory

// Turns a download failure into one plain, single sentence a viewer can act on.
// Walks up to eight levels of the cause chain and keeps only the specific,
// human diagnostic - and never exposes a URL or a stack trace.
fun downloadError(error: Exception): String {
    // Starts at the given exception. Each pass checks one link and then steps to its cause, so an
    // IOException wrapping an UnknownHostException still maps to the connection message.
    var current: Throwable? = error
    // Eight passes bound the walk, so a cause chain that loops back on itself cannot spin forever.
    // Deeper causes fall through to the generic message.
    repeat(8) {
        // The first matching link wins, so an outer UnsupportedDownload keeps its own text even
        // when a network error lies beneath it. For an HTTP status, the wording comes from
        // updateFailure.
        when (current) {
            is UnsupportedDownload -> return current.message.orEmpty()
            is DownloadHelper.LiveContentUnsupportedException ->
                return "This is a live stream. Only movies and episodes can be downloaded."
            is HttpDataSource.InvalidResponseCodeException ->
                return updateFailure(SourceHttpException(current.responseCode))
            is SocketTimeoutException ->
                return "The server timed out. Tap Retry."
            is UnknownHostException, is ConnectException ->
                return "Could not reach the provider. Check your connection."
        }
        // Once the chain ends, current stays null and the remaining passes match nothing.
        current = current?.cause
    }
    return "Download could not complete. Check your connection and free storage, then retry."
}

/**
 * Constructed only through the companion's get() or initialize(), which pass the application
 * context and keep the instance.
 */
class OfflineDownloads private constructor(
    private val context: Context,
) {
    private val gson = Gson()
    /**
     * Seals and opens the metadata stored both in download request data and in the pending
     * preferences.
     */
    private val secure = LibraryStore(context)
    /**
     * Holds meta:<id> and error:<id> for items not yet queued, and failure:<id> texts for queued
     * downloads. These keys are cleared by add(), retry(), resume(), remove() and the manager
     * listener.
     */
    private val prefs = context.getSharedPreferences("offline-pending", Context.MODE_PRIVATE)
    /**
     * All coroutines here start on the main thread. Because of the SupervisorJob, one child that
     * fails does not cancel the refresh loop or the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Taken from the companion, so the cache directory is opened once per process even when
     * initialize() prepared it earlier.
     */
    private val storage = Companion.storage(context)
    private val database = storage.database
    val cache = storage.cache
    /**
     * Connects within 15 s and reads within 30 s. Redirects that switch between http and https are
     * not followed.
     */
    val http = DefaultHttpDataSource.Factory()
        .setUserAgent("ALtraPlayer/0.15")
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(30_000)
        .setAllowCrossProtocolRedirects(false)
    /**
     * Media3 runs download tasks on the given single-thread executor.
     */
    val manager = DownloadManager(
        context,
        database,
        cache,
        http,
        Executors.newSingleThreadExecutor(),
    ).apply {
        // One transfer at a time. Each failing download is retried at least twice before it ends
        // as Failed.
        maxParallelDownloads = 1
        minRetryCount = 2
        // Clears any manager-wide pause so downloads already in the index can start again.
        resumeDownloads()
    }
    /**
     * Items accepted by add() but not yet handed to the service, keyed by item id. Each holds an
     * empty string or its failure message, and insertion order sets the order of the pending rows
     * in entries.
     */
    private val pending = linkedMapOf<String, Pair<DownloadMeta, String>>()
    /**
     * Running preparation coroutines by item id. add() skips an id whose job is active, and
     * remove() cancels the job.
     */
    private val jobs = mutableMapOf<String, Job>()
    /**
     * Serializes preparations, so only one item is probed and prepared at a time.
     */
    private val preparation = Mutex()
    private val mutableEntries = MutableStateFlow<List<OfflineEntry>>(emptyList())
    val entries: StateFlow<List<OfflineEntry>> = mutableEntries
    /**
     * Completed once restored pending items are in pending. The refresh loop and removePlaylist()
     * wait for it, so they never read pending before the restore.
     */
    private val pendingReady = CompletableDeferred<Unit>()
    /**
     * Set by every change path and by the manager listener. The loop clears it before refresh()
     * and sets it again if refresh fails with an IOException.
     */
    private var dirty = true
    /**
     * Keeps refresh() calls from the loop and from add()'s finally from interleaving across their
     * suspension points.
     */
    private val refreshLock = Mutex()
    /**
     * Parsed metadata per download id, paired with a hash of the request data, so unchanged rows
     * skip opening and parsing on each refresh.
     */
    private val metadataCache = mutableMapOf<String, Pair<Int, DownloadMeta>>()
    /**
     * Total bytes held in the offline cache, compared against the user's storage limit.
     */
    val storageBytes: Long
        get() = cache.cacheSpace

    /* Pauses running downloads when free space is low or the storage limit is
       reached, then publishes the stored downloads followed by pending items. */
    private suspend fun refresh() = refreshLock.withLock {
        // A limit of 0, the default, means no limit.
        val limit = context.getSharedPreferences("player", Context.MODE_PRIVATE)
            .getLong("download_limit_bytes", 0L)
        // Less than 16 MiB of usable space in the app's files directory counts as low.
        val low = withContext(Dispatchers.IO) {
            context.filesDir.usableSpace < 16 * 1024 * 1024
        }
        // Example: with a 2 GiB limit and 2.1 GiB cached, every downloading item gets the limit
        // message and is paused, even when plenty of space is free.
        if (low || (limit > 0 && storageBytes >= limit)) {
            manager.currentDownloads.filter { it.state == Download.STATE_DOWNLOADING }.forEach {
                // The reason is written before pausing, so the Paused row shows it. resume() and
                // retry() remove it.
                prefs.edit().putString("failure:${it.request.id}", if (low) {
                    "Paused: free up storage, then resume."
                } else {
                    "Paused: download storage limit reached. Delete a saved video or increase the limit."
                }).apply()
                pause(it.request.id)
            }
        }
        // Reads the index cursor on the IO dispatcher. Each row becomes an entry unless its
        // metadata cannot be opened or parsed; such a row is skipped.
        val stored = withContext(Dispatchers.IO) {
            buildList {
                manager.downloadIndex.getDownloads().use { cursor ->
                    while (cursor.moveToNext()) {
                        val download = cursor.download
                        // Arrays.hashCode compares content, so changed request data invalidates
                        // the cached parse.
                        val dataHash = Arrays.hashCode(download.request.data)
                        val id = download.request.id
                        // A cache hit needs both the same id and the same data hash. A parse
                        // failure yields null, and continue drops the row.
                        val parsed = metadataCache[id]?.takeIf { it.first == dataHash }?.second
                            ?: runCatching {
                                gson.fromJson(
                                    secure.openMetadata(download.request.data.toString(Charsets.UTF_8)),
                                    DownloadMeta::class.java,
                                )
                            }.getOrNull()
                            ?.also { metadataCache[id] = dataHash to it }
                            ?: continue
                        // Removing and restarting both show as Removing. Any other unknown state
                        // shows as Queued.
                        val status = when (download.state) {
                            Download.STATE_COMPLETED -> "Completed"
                            Download.STATE_DOWNLOADING -> "Downloading"
                            Download.STATE_QUEUED -> "Queued"
                            Download.STATE_FAILED -> "Failed"
                            Download.STATE_STOPPED -> "Paused"
                            Download.STATE_REMOVING, Download.STATE_RESTARTING -> "Removing"
                            else -> "Queued"
                        }
                        val failureKey = "failure:${download.request.id}"
                        // Percent is clamped at 0 because Media3 reports an unknown percentage as
                        // a negative value. Failed rows fall back to a generic message when no
                        // failure text was stored, and Paused rows show text only if a reason was
                        // stored.
                        add(
                            OfflineEntry(
                                meta = parsed,
                                status = status,
                                percent = download.percentDownloaded.coerceAtLeast(0f),
                                bytes = download.bytesDownloaded,
                                total = download.contentLength,
                                error = when (status) {
                                    "Failed" -> prefs.getString(failureKey, "Download failed. Check connection and free space.").orEmpty()
                                    "Paused" -> prefs.getString(failureKey, "").orEmpty()
                                    else -> ""
                                },
                            ),
                        )
                    }
                }
                // Cache keys are request ids, while entries carry item ids. They match because
                // prepareRequest() uses the item id as the request id.
                metadataCache.keys.retainAll(map { it.meta.item.id }.toSet())
            }
        }
        // Pending items that already appear in the index are not listed twice.
        val queuedIds = stored.mapTo(mutableSetOf()) { it.meta.item.id }
        // Example: a pending item with an empty error shows as "Waiting / checking support"; one
        // with a stored message shows as Failed with that message.
        val starting = pending.filterKeys { it !in queuedIds }.values.map { (meta, error) ->
            OfflineEntry(
                meta,
                when {
                    error.isEmpty() -> "Waiting / checking support"
                    else -> "Failed"
                },
                error = error,
            )
        }
        // Stored downloads come first, in index order, followed by pending items in insertion
        // order.
        mutableEntries.value = stored + starting
    }

    /**
     * Restore, the listener and the polling loop are all set up here. Restoration and the retries
     * that follow run asynchronously after construction.
     */
    init {
        // Starts on the main thread; the preferences are read on the IO dispatcher.
        scope.launch {
            /* Restore the items that were waiting to be queued, then retry those without an error. */
            pending.putAll(withContext(Dispatchers.IO) { restoredPending(context) })
            // Releases the refresh loop and removePlaylist().
            pendingReady.complete(Unit)
            dirty = true
            // After a 500 ms pause, restored items without an error go back through add(). Failed
            // ones stay listed until retried.
            delay(500)
            pending.values
                .filter { it.second.isEmpty() }
                .map { it.first }
                .forEach(::add)
        }

        // The callbacks only mark the list dirty and store or clear failure text. The loop does
        // the actual refresh.
        manager.addListener(object : DownloadManager.Listener {
            override fun onInitialized(manager: DownloadManager) {
                dirty = true
            }

            override fun onDownloadChanged(
                manager: DownloadManager,
                download: Download,
                finalException: Exception?,
            ) {
                dirty = true
                // A final exception means the manager gave up on this download. Its cause chain
                // becomes the text shown for the row.
                if (finalException != null) {
                    prefs.edit().putString(
                        "failure:${download.request.id}",
                        downloadError(finalException),
                    ).apply()
                } else if (download.state == Download.STATE_COMPLETED) {
                    prefs.edit().remove("failure:${download.request.id}").apply()
                }
            }

            override fun onDownloadRemoved(
                manager: DownloadManager,
                download: Download,
            ) {
                dirty = true
                prefs.edit().remove("failure:${download.request.id}").apply()
            }
        })

        /* Refresh after changes, and on every pass while a download is running,
           being removed or restarting. */
        scope.launch {
            pendingReady.await()
            while (true) {
                // While a download is transferring, removing or restarting, each 1.5 s pass
                // refreshes, so percent and byte counts update without a listener callback.
                val activeDownloads = manager.currentDownloads.any {
                    it.state == Download.STATE_DOWNLOADING ||
                        it.state == Download.STATE_REMOVING ||
                        it.state == Download.STATE_RESTARTING
                }
                if (dirty || activeDownloads) {
                    dirty = false
                    // Only an IOException is caught here; any other exception ends this loop
                    // coroutine.
                    try {
                        refresh()
                    } catch (_: IOException) {
                        /* Try again on the next pass. */
                        dirty = true
                    }
                }
                delay(1_500)
            }
        }
    }

    fun add(meta: DownloadMeta) {
        // Set first, so even a rejected or skipped item triggers a refresh on the next pass.
        dirty = true
        // Throws IllegalArgumentException with this message for Live TV items, items with a
        // non-blank seriesId, and URLs that do not start with http.
        require(meta.item.section != "Live TV" && meta.item.seriesId.isBlank() && meta.item.url.startsWith("http")) {
            "Choose a movie or episode to download."
        }
        /* Skip items already being prepared, saved, queued or paused;
           failed items may be added again. */
        jobs[meta.item.id]?.takeIf { it.isActive }?.let { return }
        if (entries.value.any {
                it.meta.item.id == meta.item.id &&
                    it.status in listOf("Completed", "Downloading", "Queued", "Paused")
            }) return
        // The item shows as pending at once and is saved, sealed, in preferences so it survives a
        // restart. Any earlier error text is cleared.
        pending[meta.item.id] = meta to ""
        prefs.edit()
            .putString("meta:${meta.item.id}", secure.sealMetadata(gson.toJson(meta)))
            .remove("error:${meta.item.id}")
            .apply()
        jobs[meta.item.id] = scope.launch {
            try {
                preparation.withLock {
                    /* Wait until no download is queued or transferring before
                       probing the next item. */
                    while (manager.currentDownloads.any {
                            it.state == Download.STATE_DOWNLOADING ||
                                it.state == Download.STATE_QUEUED
                        }
                    ) {
                        delay(500)
                    }
                    // Returns the detected mime type and the full size in bytes, or -1 when
                    // neither Content-Range nor Content-Length gives a size.
                    val (mime, bytes) = withContext(Dispatchers.IO) {
                        probe(meta.item)
                    }
                    val available = context.filesDir.usableSpace
                    val limit = context.getSharedPreferences("player", Context.MODE_PRIVATE)
                        .getLong("download_limit_bytes", 0L)
                    // Keeps 32 MiB of headroom. Example: a 1 GiB video needs at least 1 GiB plus
                    // 32 MiB free; when the size is unknown, only the 32 MiB floor applies.
                    if (available < 32 * 1024 * 1024 || (bytes > 0 && available < bytes + 32 * 1024 * 1024)) {
                        throw UnsupportedDownload("Not enough free storage for this video.")
                    }
                    // Also needs a known size. With a 2 GiB limit, 1.5 GiB cached and a 600 MiB
                    // video, the total exceeds the limit and the item fails.
                    if (limit > 0 && bytes > 0 && storageBytes + bytes > limit) {
                        throw UnsupportedDownload("This video would exceed your download storage limit. Change the limit in Storage settings or delete a download.")
                    }
                    // May take up to 60 s; past that it throws a SocketTimeoutException.
                    val request = prepare(meta, mime)
                    // Checked again because preparation can take a while. This plain IOException
                    // maps to the generic message in downloadError().
                    if (context.filesDir.usableSpace < 32 * 1024 * 1024) {
                        throw IOException("Not enough storage")
                    }
                    // The final true asks the service to run in the foreground.
                    DownloadService.sendAddDownload(context, AltraDownloadService::class.java, request, true)
                    // Once handed over, the item leaves pending and its saved preferences. From
                    // then on it appears only through the download index.
                    pending.remove(meta.item.id)
                    prefs.edit()
                        .remove("meta:${meta.item.id}")
                        .remove("error:${meta.item.id}")
                        .apply()
                    // Holds the mutex 300 ms longer, giving the service time to queue the request
                    // before the next waiting preparation checks currentDownloads.
                    delay(300)
                }
            } catch (cause: CancellationException) {
                // Rethrown, so a cancellation from remove() is not recorded as a failure.
                throw cause
            } catch (cause: Exception) {
                // Any other exception, including UnsupportedDownload from the checks above,
                // becomes the row's Failed message. It is saved so it survives a restart.
                val message = downloadError(cause)
                pending[meta.item.id] = meta to message
                prefs.edit().putString("error:${meta.item.id}", message).apply()
            } finally {
                // Runs after success, failure and cancellation alike; the refresh publishes the
                // new status.
                jobs.remove(meta.item.id)
                refresh()
            }
        }
    }

    /**
     * Requests only the first 1,024 bytes through the shared HTTP factory, and closes the source
     * whether or not the checks pass.
     */
    private fun probe(item: LibraryItem): Pair<String?, Long> {
        val source = http.createDataSource()
        return try {
            source.open(
                DataSpec.Builder()
                    .setUri(item.url)
                    .setLength(1_024)
                    .build(),
            )
            val sample = ByteArray(1_024)
            // One read may return fewer than 1,024 bytes; only the bytes read are inspected.
            val read = source.read(sample, 0, sample.size)
            if (read <= 0) throw UnsupportedDownload("The provider returned an empty stream.")
            val text = String(sample, 0, read)
            val responseMime = source.responseHeaders.entries
                .firstOrNull { it.key.equals("Content-Type", true) }
                ?.value
                ?.firstOrNull()
                .orEmpty()
            // An HTML Content-Type, or a body that starts with an HTML tag, counts as a login or
            // error page.
            if (responseMime.contains("text/html", true) ||
                text.trimStart().startsWith("<!DOCTYPE html", true) ||
                text.trimStart().startsWith("<html", true)
            ) throw UnsupportedDownload("The provider returned a login or error page.")
            val mime = mediaMime(item.url, responseMime, text)
            // Example: a Content-Range of bytes 0-1023/734003200 gives 734003200, the full size.
            // Without that header, Content-Length is used.
            val length = source.responseHeaders.entries
                .firstOrNull { it.key.equals("Content-Range", true) }
                ?.value
                ?.firstOrNull()
                ?.substringAfterLast('/')
                ?.toLongOrNull()
                ?: source.responseHeaders.entries
                    .firstOrNull { it.key.equals("Content-Length", true) }
                    ?.value
                    ?.firstOrNull()
                    ?.toLongOrNull()
                ?: -1L
            mime to length
        } finally {
            source.close()
        }
    }

    // A preparation that outlasts 60 seconds fails as a timeout rather than a cancellation, so
    // add() records it and the item shows as Failed.
    private suspend fun prepare(meta: DownloadMeta, mime: String?): DownloadRequest =
        withTimeoutOrNull(60_000) { prepareRequest(meta, mime) }
            ?: throw SocketTimeoutException("Download preparation timed out.")

    /**
     * Resolves the stream (progressive when mime is null) into a download request whose id is the
     * item id and whose data is the sealed meta, read back by refresh() and removePlaylist().
     */
    @OptIn(UnstableApi::class)
    private suspend fun prepareRequest(meta: DownloadMeta, mime: String?): DownloadRequest {
        // The sealed meta is built on the IO dispatcher. Its bytes become the request data that
        // refresh() and removePlaylist() open again.
        val data = withContext(Dispatchers.IO) { secure.sealMetadata(gson.toJson(meta)).toByteArray(Charsets.UTF_8) }
        // Uses the same HTTP factory as the downloads, so headers and timeouts match.
        val helper = DownloadHelper.forMediaItem(
            context,
            MediaItem.Builder().setUri(meta.item.url).setMimeType(mime).build(),
            DefaultRenderersFactory(context),
            http,
        )
        return try {
            // Bridges the callback API: onPrepared or onPrepareError resumes the coroutine.
            suspendCancellableCoroutine { continuation ->
                helper.prepare(object : DownloadHelper.Callback {
                    override fun onPrepared(helper: DownloadHelper, tracksInfoAvailable: Boolean) {
                        val result = runCatching {
                            // Only adaptive streams (a known mime) carry track and DRM details.
                            val protected = mime != null && (0 until helper.periodCount).any { period ->
                                helper.getTracks(period).groups.any { group ->
                                    (0 until group.length).any { group.getTrackFormat(it).drmInitData != null }
                                }
                            }
                            // DRM init data on any track in any period rejects the whole item.
                            if (protected) throw UnsupportedDownload("This protected stream needs an offline licence. Downloads are not supported for it yet.")
                            helper.getDownloadRequest(meta.item.id, data)
                        }
                        // Resumes with either the request or the UnsupportedDownload thrown above.
                        continuation.resumeWith(result)
                    }

                    override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                        continuation.resumeWithException(e)
                    }
                })
            }
        } finally {
            // Released after success, after failure, and when the timeout cancels the wait.
            helper.release()
        }
    }

    // Blocking; true while any of the ids is still in the download index.
    fun anyStillIndexed(ids: Set<String>): Boolean = ids.any { manager.downloadIndex.getDownload(it) != null }

    /**
     * Pending items run through add() again. Items in the index are re-sent to the service with
     * their original request, which queues them again.
     */
    fun retry(entry: OfflineEntry) {
        if (pending.containsKey(entry.meta.item.id)) {
            add(entry.meta)
            return
        }
        // Does nothing if the id is neither pending nor indexed.
        manager.downloadIndex.getDownload(entry.meta.item.id)?.let { download ->
            // The old failure text goes, so a later pause does not show it.
            prefs.edit().remove("failure:${entry.meta.item.id}").apply()
            DownloadService.sendAddDownload(context, AltraDownloadService::class.java, download.request, true)
        }
    }

    /**
     * A non-zero stop reason stops the download, which then shows as Paused. refresh() uses this
     * when space or the limit runs out.
     */
    fun pause(id: String) = DownloadService.sendSetStopReason(
        context,
        AltraDownloadService::class.java,
        id,
        1,
        false,
    )

    fun resume(id: String) {
        // Clears the pause reason first, so the row no longer shows it.
        prefs.edit().remove("failure:$id").apply()
        DownloadService.sendSetStopReason(
            context,
            AltraDownloadService::class.java,
            id,
            Download.STOP_REASON_NONE,
            false,
        )
    }

    /**
     * Works at both stages: it cancels a pending preparation and drops its saved data, and it asks
     * the service to delete any stored download with this id.
     */
    fun remove(id: String) {
        dirty = true
        pending.remove(id)
        // Cancelling runs the job's finally block, which refreshes the list.
        jobs.remove(id)?.cancel()
        prefs.edit()
            .remove("meta:$id")
            .remove("error:$id")
            .remove("failure:$id")
            .apply()
        DownloadService.sendRemoveDownload(context, AltraDownloadService::class.java, id, false)
    }

    /* Removes every stored or pending download that came from the given
       playlist and returns the removed ids. */
    suspend fun removePlaylist(sourceId: String): Set<String> {
        // Waits for the restored pending items, so they are matched too.
        pendingReady.await()
        val stored = withContext(Dispatchers.IO) {
            buildList {
                manager.downloadIndex.getDownloads().use { cursor ->
                    while (cursor.moveToNext()) {
                        val download = cursor.download
                        // Unlike in refresh(), metadata that cannot be opened or parsed throws
                        // here and ends removePlaylist().
                        val meta = gson.fromJson(
                            secure.openMetadata(download.request.data.toString(Charsets.UTF_8)),
                            DownloadMeta::class.java,
                        )
                        if (meta.item.sourceId == sourceId) add(download.request.id)
                    }
                }
            }
        }
        // Combines ids from the index and from pending, with duplicates removed.
        val ids = (stored + pending.filterValues {
            it.first.item.sourceId == sourceId
        }.keys).toSet()
        // Collected before remove() takes them out of jobs, so they can still be joined.
        val running = ids.mapNotNull { jobs[it] }
        /* Cancel and remove each item, then wait for the cancelled preparations to end. */
        ids.forEach(::remove)
        running.forEach { it.join() }
        // remove() already applied these edits asynchronously. This synchronous commit confirms
        // they reached disk and throws if they did not.
        val edit = prefs.edit()
        ids.forEach { id ->
            edit.remove("meta:$id").remove("error:$id").remove("failure:$id")
        }
        val saved = withContext(Dispatchers.IO) { edit.commit() }
        if (!saved) throw IllegalStateException("Could not save download removal.")
        // Waits until every id has left the index, failing with a timeout after 60 s.
        withTimeout(60_000) { removePlaylistLoop(ids) }
        refresh()
        return ids
    }

    fun isComplete(id: String): Boolean = entries.value.any {
        it.meta.item.id == id && it.status == "Completed"
    }

    @OptIn(UnstableApi::class)
    @Throws(IOException::class)
    fun offlineSource(id: String): MediaSource {
        // Reads the index directly rather than entries, so the result reflects the current state.
        val download = manager.downloadIndex.getDownload(id)
            ?: throw IOException("Downloaded video was not found.")
        // A download that is not complete throws IllegalArgumentException, not IOException.
        require(download.state == Download.STATE_COMPLETED) { "Download is not complete." }
        // With no upstream and no write sink, playback reads only cached bytes and never touches
        // the network or writes to the cache.
        val dataSource = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(null)
            .setCacheWriteDataSinkFactory(null)
        return DownloadHelper.createMediaSource(download.request, dataSource)
    }

    companion object {
        @Volatile
        private var instance: OfflineDownloads? = null

        @Volatile
        private var preparedStorage: Storage? = null

        /**
         * Double-checked locking: the volatile field is read without the lock, and the lock
         * ensures one SimpleCache per folder, since Media3 allows only one instance per directory.
         */
        private fun storage(context: Context): Storage =
            preparedStorage ?: synchronized(Companion) {
                preparedStorage ?: run {
                    val appContext = context.applicationContext
                    val database = StandaloneDatabaseProvider(appContext)
                    val cache = SimpleCache(
                        File(context.filesDir, "offline-media"),
                        NoOpCacheEvictor(),
                        database,
                    )
                    Storage(database, cache).also { preparedStorage = it }
                }
            }

        @OptIn(UnstableApi::class)
        internal class Storage(
            val database: StandaloneDatabaseProvider,
            val cache: SimpleCache,
        )

        /**
         * Opens storage on the IO dispatcher first, so database and cache setup stay off the main
         * thread. It then creates the instance on the main thread.
         */
        suspend fun initialize(context: Context): OfflineDownloads {
            withContext(Dispatchers.IO) { storage(context) }
            return withContext(Dispatchers.Main.immediate) {
                instance ?: OfflineDownloads(context.applicationContext).also { instance = it }
            }
        }

        /**
         * If initialize() has not run, this creates the instance on the calling thread and opens
         * storage there.
         */
        fun get(context: Context): OfflineDownloads = instance ?: synchronized(Companion) {
            instance ?: OfflineDownloads(context.applicationContext).also { instance = it }
        }
    }
}

/**
 * Reads back the items saved by add() that were still waiting to be queued: each sealed meta:<id>
 * with its error:<id> text, empty when it had not failed.
 */
private fun restoredPending(context: Context): Map<String, Pair<DownloadMeta, String>> {
    val prefs = context.getSharedPreferences("offline-pending", Context.MODE_PRIVATE)
    val secure = LibraryStore(context)
    val gson = Gson()
    // Only meta: keys are read. An entry that cannot be opened or parsed is skipped, but its keys
    // stay in preferences.
    return prefs.all.keys.filter { it.startsWith("meta:") }.mapNotNull { key ->
        val id = key.removePrefix("meta:")
        runCatching {
            gson.fromJson(secure.openMetadata(prefs.getString(key, null).orEmpty()), DownloadMeta::class.java)
        }.getOrNull()?.let { id to (it to prefs.getString("error:$id", "").orEmpty()) }
    }.toMap(linkedMapOf())
}
