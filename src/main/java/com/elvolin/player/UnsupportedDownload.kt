/*
 * An IOException that marks a download which cannot be handled.
 */
package com.elvolin.player

import java.io.IOException

class UnsupportedDownload(
    message: String,
) : IOException(message)
