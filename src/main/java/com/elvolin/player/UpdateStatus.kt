/*
 * Supports update status reporting: when a catalog refresh is due, how failures read to the user,
 * and how diagnostic text is scrubbed.
 */
package com.elvolin.player

import com.google.gson.stream.MalformedJsonException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * The key is kept and only its value is hidden, so 'token: abc123' becomes 'token=[hidden]'; the
 * 400-character cap applies after masking.
 */
fun safeDiagnostic(message: String): String = message
    .replace(Regex("(?i)https?://\\S+"), "[address hidden]")
    .replace(
        Regex("(?i)(password|username|token|authorization|api[_-]?key)\\s*[=:]\\s*[^\\s,;]+"),
        "$1=[hidden]",
    )
    .take(400)

/**
 * A null timestamp is always overdue; otherwise, days of zero or less turn the check off, and with
 * days 7 at least 604,800,000 ms must have passed.
 */
fun updateOverdue(updated: Long?, days: Int, now: Long): Boolean =
    updated == null ||
        days > 0 &&
        now - updated >= days * 24L * 60L * 60L * 1000L

fun updateFailure(error: Exception): String = when (error) {
    is CatalogUpdateException -> error.message.orEmpty()
    is AccountAccessException -> error.message.orEmpty()
    is SourceHttpException -> when (error.status) {
        401 -> "Server rejected access (HTTP 401). Check your credentials."
        403 -> "Server denied access (HTTP 403). Check your subscription."
        404 -> "This playlist or section was not found (HTTP 404)."
        else -> "The source returned HTTP ${error.status}. Try again later."
    }
    is SocketTimeoutException -> "Server timed out. Try again."
    is UnknownHostException -> "Server address could not be reached."
    is ConnectException -> "Could not connect to the server."
    is MalformedJsonException -> "Provider returned invalid catalog JSON."
    is IllegalArgumentException -> error.message
        ?.takeIf {
            // Only messages with these prefixes are shown as they are; any other message, or a
            // null one, gets the generic text.
            it.startsWith("The source returned HTTP") ||
                it.startsWith("The provider") ||
                it.startsWith("The catalog")
        }
        ?: "Provider response could not be read."
    else -> "Download or storage failed. Check connection and free space."
}
