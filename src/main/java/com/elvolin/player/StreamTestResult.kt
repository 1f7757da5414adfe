/*
 * Holds one stream test's figures, and the defaults describe an untested stream with no startup
 * time.
 */
package com.elvolin.player

data class StreamTestResult(
    val status: String = "Not tested",
    val startupMs: Long? = null,
    val elapsedMs: Long = 0L,
    val playbackMs: Long = 0L,
    val bufferingEvents: Int = 0,
    val bufferingMs: Long = 0L,
    val interruptions: Int = 0,
    val retries: Int = 0,
    val message: String = "",
)
