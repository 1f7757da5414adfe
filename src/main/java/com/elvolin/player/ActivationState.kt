/*
 * Keeps an activation lease and a clock reading as Compose state, and derives from them whether
 * use is allowed and which status label to show. tick moves the clock forward, and refresh fetches
 * a new lease through the client on the IO dispatcher. A failed check keeps the old lease and only
 * sets an error message.
 */
package com.elvolin.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivationState(
    val client: ActivationClient?,
    initial: ActivationLease?,
    initialError: String = "",
    val initializing: Boolean = false,
) {
    var lease by mutableStateOf(initial); private set
    /**
     * With no client, the system clock is used both here and in tick.
     */
    var time by mutableLongStateOf(client?.now() ?: System.currentTimeMillis()); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf(initialError); private set
    var lastAttempt = 0L; private set
    val allowed get() = lease?.allows(time) == true
    /**
     * Order matters: a blocked lease shows Blocked even if unexpired. An expiresAt of 0 never
     * counts as expired. An active lease that allows fails shows Verification required.
     */
    val status get() = when {
        lease?.status == "blocked" -> "Blocked"
        lease?.expiresAt?.let { expires -> expires > 0L && time >= expires } == true -> "Expired"
        allowed -> "Active"
        lease?.status == "active" -> "Verification required"
        else -> "Awaiting activation"
    }

    fun tick() {
        time = client?.now() ?: System.currentTimeMillis()
    }

    suspend fun refresh() {
        // Skips overlapping checks, and does nothing when there is no client.
        if (busy) return
        val library = client ?: return
        busy = true
        error = ""
        lastAttempt = time
        try {
            lease = withContext(Dispatchers.IO) { library.check() }
            tick()
        } catch (failed: CancellationException) {
            throw failed
        } catch (_: Exception) {
            // lease is still the old value here, so allowed reports the saved lease's validity.
            error = if (allowed) {
                "Could not verify online. Your saved activation remains valid during its grace period."
            } else {
                "Activation could not be verified. Check your internet connection or contact support, then retry."
            }
        } finally {
            busy = false
        }
    }
}
