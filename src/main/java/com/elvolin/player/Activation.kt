/*
 * Checks a signed activation envelope against an RSA public key, turns its claims into an
 * ActivationLease, and exposes activation state to Compose. rememberActivation builds that state
 * off the main thread. It then polls every minute, calling refresh when use is not allowed, or
 * when the lease's check time has passed and the last attempt is at least six hours old. Until
 * loading finishes, callers get a placeholder marked as initializing.
 */
package com.elvolin.player

import android.util.Base64
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

const val ACTIVATION_ENDPOINT = BuildConfig.LICENCE_ENDPOINT
/**
 * Milliseconds in one day (86,400,000), used for the seven- and fourteen-day bounds below.
 */
const val ACTIVATION_DAY = 24 * 60 * 60 * 1000L

fun verifyActivation(envelope: String, deviceId: String, publicKey: String = ACTIVATION_PUBLIC_KEY): ActivationLease {
    val root = JSONObject(envelope)
    val payload = root.getString("payload")
    val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
    val signature = Signature.getInstance("SHA256withRSA").apply {
        initVerify(key)
        update(payload.toByteArray())
    }
    // The signature covers the raw payload string bytes and is checked before the payload is
    // decoded. The key uses standard Base64, while the signature and payload are URL-safe with no
    // padding. A mismatch throws IllegalArgumentException.
    require(signature.verify(Base64.decode(root.getString("signature"), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))) { "Invalid activation signature." }
    val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
    return ActivationLease(
        claims.getString("deviceId"),
        claims.getString("deviceCode"),
        claims.getString("status"),
        claims.getString("plan"),
        claims.getLong("expiresAt"),
        claims.getLong("issuedAt"),
        claims.getLong("checkAfter"),
        claims.getLong("offlineUntil")
    ).also {
        require(it.deviceId == deviceId && it.deviceCode.matches(Regex("[A-F0-9]{16}")) && it.status in listOf("active", "pending", "blocked", "expired")) { "Activation does not match this installation." }
        // Example: with issuedAt=1,000, checkAfter must fall in 1,000..604,801,000, and
        // offlineUntil may be at most 1,209,601,000.
        require(it.issuedAt > 0 && it.checkAfter in it.issuedAt..it.issuedAt + ACTIVATION_DAY * 7 && it.offlineUntil <= it.issuedAt + ACTIVATION_DAY * 14) { "Invalid activation validity." }
        // Only active leases must expire after issue and keep offlineUntil within the range
        // (issuedAt, expiresAt].
        if (it.status == "active") require(it.expiresAt > it.issuedAt && it.offlineUntil <= it.expiresAt && it.offlineUntil > it.issuedAt) { "Failed requirement." }
    }
}

@Composable
fun rememberActivation(): ActivationState {
    val context = LocalContext.current
    val app = context.applicationContext
    val initial = remember { ActivationState(null, null, initializing = true) }
    val state by produceState<ActivationState?>(null, app) {
        value = withContext(Dispatchers.IO) {
            // runCatching means a failing constructor gives a state with a null client and a
            // support message instead of throwing out of composition.
            val client = runCatching { ActivationClient(app) }
            ActivationState(client.getOrNull(), client.getOrNull()?.cached(), if (client.isFailure) "Installation identity could not be opened. Contact support." else "")
        }
    }
    // Keyed on state, so the loop restarts when produceState publishes its value; while state is
    // null it exits at once.
    LaunchedEffect(state) {
        val current = state ?: return@LaunchedEffect
        while (true) {
            current.tick()
            // Refresh when not allowed, or once the check is due and the last attempt is old enough
            if (!current.allowed || (current.time >= (current.lease?.checkAfter ?: 0) && current.time - current.lastAttempt >= 6 * 60 * 60 * 1000L)) {
                current.refresh()
            }
            delay(60_000)
        }
    }
    return state ?: initial
}
