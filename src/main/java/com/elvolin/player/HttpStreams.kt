/*
 * Fetches an HTTP or HTTPS URL, following redirects by hand, and hands the body to a caller's
 * block as a buffered UTF-8 reader. decodedStream unwraps gzip when the body starts with the gzip
 * magic bytes, and text gathers the whole body into a string with a size cap.
 */
package com.elvolin.player

import java.io.InputStream
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URI
import java.util.zip.GZIPInputStream

object HttpStreams : CatalogTransport {
    override fun <T> read(url: String, block: (Reader) -> T): T {
        var current = URI(url)
        // Six requests at most, so five redirects can be followed; a sixth redirect ends the loop
        // and reaches the error. return@repeat moves to the next hop, and finally disconnects each
        // hop.
        repeat(6) {
            require(current.scheme in listOf("http", "https") && !current.host.isNullOrBlank()) { "Enter a valid HTTP or HTTPS URL." }
            val connection = (current.toURL().openConnection() as HttpURLConnection).apply { connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = false; setRequestProperty("User-Agent", "ALtraPlayer/0.18") }
            try {
                val code = connection.responseCode
                if (code in listOf(301, 302, 303, 307, 308)) {
                    val location = connection.getHeaderField("Location") ?: error("Invalid redirect.")
                    val next = current.resolve(location)
                    // An https to http redirect is refused, while http to https is allowed.
                    require(!(current.scheme == "https" && next.scheme == "http")) { "The source redirected to an insecure connection." }
                    current = next
                    return@repeat
                }
                if (code !in 200..299) throw SourceHttpException(code)
                return decodedStream(connection.inputStream).reader(Charsets.UTF_8).buffered().use { reader ->
                    block(reader)
                }
            } finally { connection.disconnect() }
        }
        error("Too many redirects.")
    }

    internal fun decodedStream(input: InputStream): InputStream {
        val bufferedInput = input.buffered()
        // Peeks two bytes, then resets so the stream returned starts at its first byte. A body
        // shorter than two bytes reads -1 and stays plain.
        bufferedInput.mark(2)
        val first = bufferedInput.read()
        val second = bufferedInput.read()
        bufferedInput.reset()
        return if (first == 0x1f && second == 0x8b) GZIPInputStream(bufferedInput) else bufferedInput
    }

    fun text(url: String): String = read(url) { reader ->
        val builder = StringBuilder(); val buffer = CharArray(DEFAULT_BUFFER_SIZE); while (true) { val count = reader.read(buffer); if (count < 0) break; require(builder.length + count <= 16 * 1024 * 1024) { "The account or episode metadata response is too large." }; builder.append(buffer, 0, count) }; builder.toString()
    }
}
