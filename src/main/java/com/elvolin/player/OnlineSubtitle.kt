/*
 * Holds one subtitle choice: its display label, language and token.
 */
package com.elvolin.player

data class OnlineSubtitle(
    val label: String,
    val language: String,
    val token: String,
)
