package com.elvolin.player

internal class ProgressFraction(
    private val entry: OfflineEntry,
) : () -> Float {

    override fun invoke(): Float {
        // Percent runs 0–100; 45 gives 0.45, and values outside clamp to 0 or 1.
        return (entry.percent / 100f).coerceIn(0f, 1f)
    }
}
