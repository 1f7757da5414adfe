package com.elvolin.player

import java.io.Reader

// Reads the first line, keeping at most max characters.
internal fun Reader.readTextPrefix(max: Int): String =
    buildString {
        var value = read()
        // Stops at end of stream or a newline, which is consumed but not appended.
        while (value >= 0 && value != '\n'.code && length < max) {
            append(value.toChar())
            value = read()
        }
    }
