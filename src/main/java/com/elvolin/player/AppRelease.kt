/*
 * Release metadata: version, minimum SDK, notes, download URL, size and SHA-256 checksum.
 */
package com.elvolin.player

data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val notes: String,
    val url: String,
    val size: Long,
    val sha256: String
)
