/*
 * Describes one source as a read-only value; omitted fields default to empty strings, empty maps,
 * enabled true and fallback "Live TV".
 */
package com.elvolin.player

data class SourceProfile(
    val id: String,
    val name: String,
    val type: String,
    val url: String,
    val username: String = "",
    val password: String = "",
    val fallback: String = "Live TV",
    val epgUrl: String = "",
    val enabled: Boolean = true,
    val expiresAt: String = "",
    val updates: Map<String, Long> = emptyMap(),
    val errors: Map<String, String> = emptyMap(),
)
