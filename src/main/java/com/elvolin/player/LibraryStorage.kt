/*
 * Defines the three catalog section names as a shared top-level list in a fixed order.
 */
package com.elvolin.player

val catalogSections = listOf("Live TV", "Movies", "Series")
