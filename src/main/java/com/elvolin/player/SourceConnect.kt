/*
 * Connects one source and puts any failure's text into error, while cancellation is thrown on
 * instead of being shown as an error.
 */
package com.elvolin.player

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun runSourceConnect(
    connect: suspend (SourceProfile) -> Unit,
    source: SourceProfile,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        connect(source)
    } catch (_: CancellationException) {
        // Cancellation is propagated instead of being shown as an error.
        throw CancellationException()
    } catch (failure: Exception) {
        error.value = updateFailure(failure)
    } finally {
        // Reached on every exit path, including the rethrown cancellation.
        busy.value = false
    }
}
