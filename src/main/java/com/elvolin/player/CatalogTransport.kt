/*
 * Opens a URL as a Reader, passes it to block, and returns the block's result.
 */
package com.elvolin.player

import java.io.Reader

interface CatalogTransport {
    fun <T> read(url: String, block: (Reader) -> T): T
}
