package com.elvolin.player

internal class ProgressFraction(
    private val saved: WatchProgress,
) : () -> Float {
    /**
     * Needs durationMs > 0. Overshoot is clamped, e.g. 90000 of 60000 ms gives 1.0.
     */
    override fun invoke() = (saved.positionMs.toFloat() / saved.durationMs).coerceIn(0f, 1f)
}
