/*
 * Builds a new source from the form fields and passes it to connect, reporting failures in error
 * and clearing busy once the attempt ends.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun submitPlaylist(
    connect: suspend (SourceProfile) -> Unit,
    address: String,
    tv: Boolean,
    name: MutableState<String>,
    type: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    submit: FocusRequester,
) {
    try {
        // Each submission gets a fresh random id.
        val sourceId = UUID.randomUUID().toString()
        val sourceName = name.value.trim()
        val sourceType = type.value
        // Username and password are kept only for the Xtream Codes type; other types get empty
        // strings, and only the username is trimmed.
        val profile = SourceProfile(sourceId, sourceName, sourceType, address, if (type.value == "Xtream Codes") username.value.trim() else "", if (type.value == "Xtream Codes") password.value else "")
        connect(profile)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        error.value = updateFailure(cause)
    } finally {
        busy.value = false
        // On TV, wait one frame so the submit button can take focus again.
        if (tv) {
            withFrameNanos { }
            // runCatching ignores a focus request that throws.
            runCatching { submit.requestFocus() }
        }
    }
}
