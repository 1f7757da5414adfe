/*
 * Keeps a per-installation identity (a random device id and a 32-byte secret), sealed through
 * LibraryStore and saved in the "activation" preferences, and posts it to the activation server.
 * check() verifies the server's lease, stores it, and records an anchor (issue time,
 * elapsed-realtime and boot count) in the same preferences. now() reads that anchor to give a
 * clock that keeps advancing within one boot and, after a reboot or before any lease, never falls
 * below the last value it returned. assignedRequest() sends the identity plus caller fields to the
 * "playlists" and "playlists/ack" paths next to the check endpoint.
 */
package com.elvolin.player

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

class ActivationClient(context: Context, private val endpoint: String = ACTIVATION_ENDPOINT) {
    private val prefs = context.getSharedPreferences("activation", Context.MODE_PRIVATE)
    private val crypto = LibraryStore(context)
    /**
     * The first construction creates and saves a new identity; later ones reopen the stored one.
     * Stored text that does not parse as JSON makes construction throw.
     */
    private val identity = prefs.getString("identity", null)?.let { JSONObject(crypto.openMetadata(it)) } ?: run {
        // The 32 random bytes encode to 43 URL-safe characters without padding.
        val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
        JSONObject().put("deviceId", UUID.randomUUID().toString())
            .put("deviceSecret", Base64.encodeToString(secret, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            .also {
                // commit() is synchronous, so a failed write throws here and an unsaved identity
                // is never used.
                check(prefs.edit().putString("identity", crypto.sealMetadata(it.toString())).commit()) {
                    "Could not save installation identity."
                }
            }
    }
    val id = identity.getString("deviceId")
    /**
     * A value of -1 means the boot count is unavailable, which turns off the same-boot branch in
     * now().
     */
    private val bootId = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    /**
     * Returns null when no lease is stored or when verifyActivation throws for this id.
     */
    fun cached() = prefs.getString("lease", null)?.let { runCatching { verifyActivation(it, id) }.getOrNull() }

    // Advances from the stored server anchor while still in the same boot; otherwise never goes below the last seen time.
    fun now(): Long {
        val elapsed = SystemClock.elapsedRealtime()
        val anchor = prefs.getLong("anchor", 0)
        val priorElapsed = prefs.getLong("elapsed", 0)
        // elapsedRealtime restarts at boot, so a smaller value than the saved one also rules out
        // the same-boot branch. The Int.MIN_VALUE default means it never matches before check()
        // has run.
        val sameBoot = bootId >= 0 && prefs.getInt("boot", Int.MIN_VALUE) == bootId && elapsed >= priorElapsed
        // Example: anchor 1,000,000, saved elapsed 5,000, current elapsed 65,000 gives 1,060,000.
        // Otherwise the maximum is taken, so moving the wall clock back cannot go below last_seen.
        val candidate = if (anchor > 0 && sameBoot) anchor + elapsed - priorElapsed else maxOf(System.currentTimeMillis(), prefs.getLong("last_seen", 0), anchor)
        prefs.edit().putLong("last_seen", candidate).apply()
        return candidate
    }

    internal fun assignedRequest(path: String, extra: JSONObject = JSONObject()): JSONObject {
        require(path == "playlists" || path == "playlists/ack")
        // Works on a copy, so the extra fields never change the stored identity.
        val payload = JSONObject(identity.toString())
        for (key in extra.keys()) {
            // Callers cannot override the identity fields; an attempt throws
            // IllegalArgumentException.
            require(key !in setOf("deviceId", "deviceSecret"))
            payload.put(key, extra.get(key))
        }
        // An endpoint ending ".../check" becomes ".../playlists" or ".../playlists/ack".
        val url = URL(endpoint.removeSuffix("check") + path)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        // A redirect is not followed, so a 3xx status fails the 2xx test below.
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("User-Agent", "ALtraPlayer/0.33")
        try {
            val body = payload.toString().toByteArray()
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            if (status !in 200..299) throw RemotePlaylistHttpException(status)
            val text = connection.inputStream.bufferedReader().use {
                val builder = StringBuilder()
                val buffer = CharArray(2048)
                while (true) {
                    val read = it.read(buffer)
                    if (read < 0) break
                    // Bodies longer than 65,536 characters throw IllegalArgumentException.
                    require(builder.length + read <= 65536)
                    builder.append(buffer, 0, read)
                }
                builder.toString()
            }
            return JSONObject(text)
        } finally {
            // Runs after both success and any exception.
            connection.disconnect()
        }
    }

    fun check(): ActivationLease {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("User-Agent", "ALtraPlayer/0.29")
        try {
            connection.outputStream.use { it.write(identity.toString().toByteArray()) }
            val status = connection.responseCode
            // On failure the body comes from errorStream, which can be null. orEmpty() then gives
            // "".
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use {
                val builder = StringBuilder()
                val buffer = CharArray(2048)
                while (true) {
                    val read = it.read(buffer)
                    if (read < 0) break
                    require(builder.length + read <= 16384)
                    builder.append(buffer, 0, read)
                }
                builder.toString()
            }.orEmpty()
            // Uses the server's "error" text when the body has one, otherwise a generic retry
            // message.
            if (status !in 200..299) throw IllegalStateException(runCatching { JSONObject(body).getString("error") }.getOrDefault("Activation server could not be reached. Retry shortly."))
            // Verified before anything is stored, so a rejected body never replaces the saved
            // lease.
            val lease = verifyActivation(body, id)
            // Writes every key in one commit. now() in the same boot then returns issuedAt plus
            // the time since this call.
            check(
                prefs.edit()
                    .putString("lease", body)
                    .putLong("anchor", lease.issuedAt)
                    .putLong("elapsed", SystemClock.elapsedRealtime())
                    .putInt("boot", bootId)
                    .putLong("last_seen", lease.issuedAt)
                    .commit()
            ) { "Could not save activation." }
            return lease
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * A non-2xx answer from the assigned-playlist service; status keeps the code.
 */
class RemotePlaylistHttpException(val status: Int) : IllegalStateException("The activation service returned HTTP $status.")
