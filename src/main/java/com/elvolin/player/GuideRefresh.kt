package com.elvolin.player

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun runGuideRefresh(
    guide: suspend (SourceProfile) -> Unit,
    source: SourceProfile,
    message: MutableState<String>,
    busy: MutableState<String>,
) {
    try {
        guide(source)
        message.value = "Guide refreshed."
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Every other failure gets one fixed message; the exception's own detail is never shown.
        message.value = "Guide refresh failed. Check the XMLTV source."
    } finally {
        busy.value = ""
    }
}
