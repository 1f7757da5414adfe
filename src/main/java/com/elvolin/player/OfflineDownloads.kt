package com.elvolin.player

import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.offline.DownloadHelper
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

// Turns a download failure into one plain, single sentence a viewer can act on.
// Walks up to eight levels of the cause chain and keeps only the specific,
// human diagnostic - and never exposes a URL or a stack trace.
fun downloadError(error: Exception): String {
    var current: Throwable? = error
    // Eight levels bounds the walk, so even a cyclic cause chain ends.
    repeat(8) {
        // The first match wins, checking each error before its causes.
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
        // Once a cause is null, the remaining passes match nothing.
        current = current?.cause
    }
    // Reached when no listed type appears in the first eight levels.
    return "Download could not complete. Check your connection and free storage, then retry."
}
