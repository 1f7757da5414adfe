package com.elvolin.player

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the activation service for the playlists assigned to this device, saves each one not yet
 * received as a source, and confirms delivery. It runs only while activation allows the player.
 * A request from a "Check assigned playlist" button (remoteRequested ahead of remoteHandled) runs
 * at once; the watch's own checks are at least a minute apart. Nothing is received while the
 * library is changing or something plays.
 */
internal suspend fun checkAssignedPlaylists(activation: ActivationState, session: LibrarySession, writes: Mutex, removalId: LibrarySession, switchingPlaylist: MutableState<Boolean>, storageBusy: MutableState<Boolean>, sourceSetupBusy: MutableState<Boolean>, updatingSection: MutableState<String>, playing: MutableState<LibraryItem?>, liveViewing: MutableState<LibraryItem?>, library: LibrarySession, store: LibraryStore) {
    val client = activation.client ?: return
    if (!activation.allowed) return
    val requested = session.remoteRequested != session.remoteHandled
    val now = System.currentTimeMillis()
    if (!requested && now >= session.remoteLastAttempt && now - session.remoteLastAttempt < 60_000) return
    if (removalId.pendingRemoval != null || switchingPlaylist.value || storageBusy.value || sourceSetupBusy.value || updatingSection.value.isNotBlank() || playing.value != null || liveViewing.value != null) return
    if (!session.remoteMutex.tryLock()) return
    try {
        session.remoteHandled = session.remoteRequested
        session.remoteLastAttempt = now
        session.remoteBusy = true
        session.remoteShowProgress = requested || !session.remoteInitialChecked
        session.remoteStage = "Checking assigned playlists…"
        session.remoteMessage = ""
        val answer = withContext(Dispatchers.IO) { client.assignedRequest("playlists") }
        val assigned = answer.optJSONArray("playlists")?.let { list -> (0 until list.length()).mapNotNull { list.optJSONObject(it)?.let(::assignedPlaylist) } }.orEmpty()
        assigned.filter { it.id !in MainActivity.library(library).remoteReceipts }.forEach { playlist ->
            session.remoteStage = "Receiving playlist…"
            writes.withLock {
                session.remoteStage = "Saving assigned playlist…"
                val state = MainActivity.library(library)
                // The first playlist becomes the active one; with one active already, it is added beside it.
                val next = state.copy(sources = state.sources + playlist.source, activeSourceId = state.activePlaylist()?.id ?: playlist.source.id, remoteReceipts = state.remoteReceipts + playlist.id)
                try {
                    withContext(NonCancellable + Dispatchers.IO) { saveAssignedPlaylist(store, next) }
                } catch (error: Exception) {
                    throw IllegalStateException("Could not save your library. Please check available storage.", error)
                }
                library.library = next
            }
        }
        // Delivery is confirmed only for what is saved, so a receipt whose confirmation failed is
        // confirmed again on the next check.
        assigned.filter { it.id in MainActivity.library(library).remoteReceipts }.forEach { playlist ->
            withContext(Dispatchers.IO) { client.assignedRequest("playlists/ack", JSONObject().put("id", playlist.id)) }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        session.remoteMessage = if (error is RemotePlaylistHttpException || error is IllegalStateException) error.message.orEmpty() else "Activation server could not be reached. Retry shortly."
    } finally {
        session.remoteInitialChecked = true
        session.remoteShowProgress = false
        session.remoteBusy = false
        session.remoteMutex.unlock()
    }
}

// One entry of the "playlists" answer: {"id", "source": {"name", "type", "url", "username",
// "password", "epgUrl"}}. An entry that is not a usable M3U or Xtream Codes playlist is skipped
// and stays with the service.
private fun assignedPlaylist(entry: JSONObject): AssignedPlaylist? {
    val id = entry.optString("id")
    val source = entry.optJSONObject("source") ?: return null
    val type = source.optString("type")
    if (id.isBlank() || type !in listOf("M3U", "Xtream Codes") || !source.optString("url").startsWith("http")) return null
    return AssignedPlaylist(id, SourceProfile(UUID.randomUUID().toString(), source.optString("name").ifBlank { type }, type, source.optString("url"), source.optString("username"), source.optString("password"), epgUrl = source.optString("epgUrl")))
}
