package com.elvolin.player

/** Selected subtitle with its delay, position and track. */
data class SubtitleSelection(
    val file: String = "",
    val label: String = "",
    val enabled: Boolean = false,
    val delayMs: Long = 0L,
    val position: Int = 8,
    val track: String = "auto",
)
