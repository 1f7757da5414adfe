/*
 * Progress-bar fractions clamped to 0..1: position divided by duration, or a download percent
 * divided by 100, so 45 becomes 0.45.
 */
package com.elvolin.player

internal class ProgressFraction(
    private val saved: WatchProgress,
) : () -> Float {
    override fun invoke() = (saved.positionMs.toFloat() / saved.durationMs).coerceIn(0f, 1f)
}

internal class DownloadProgressFraction(
    private val entry: OfflineEntry,
) : () -> Float {

    override fun invoke(): Float {
        return (entry.percent / 100f).coerceIn(0f, 1f)
    }
}
