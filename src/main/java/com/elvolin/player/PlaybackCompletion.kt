package com.elvolin.player

import java.io.EOFException

// True when playback failed with an end-of-file error within 1.5 s of the end,
// after the first frame was shown.
fun isNaturalEndFailure(
    error: Throwable,
    firstPicture: Boolean,
    position: Long,
    duration: Long,
): Boolean {
    // Short media is rejected, so the window never reaches below zero.
    if (!firstPicture || duration <= 1_500L) return false
    // Example: duration 60_000 accepts positions 58_500 through 61_500.
    if (position < duration - 1_500L || position > duration + 1_500L) return false
    var current: Throwable? = error
    repeat(8) {
        if (current is EOFException) return true
        current = current?.cause
    }
    return false
}
