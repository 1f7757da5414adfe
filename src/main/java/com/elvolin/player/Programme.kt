/*
 * Holds one guide entry; ProviderGuide.parse sets start and stop in milliseconds.
 */
package com.elvolin.player

data class Programme(
    val channelId: String,
    val title: String,
    val start: Long,
    val stop: Long,
    val description: String = "",
    val sourceId: String = "legacy",
)
