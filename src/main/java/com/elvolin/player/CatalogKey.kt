/*
 * Identifies a catalog section within a source, usable as a value-based map key.
 */
package com.elvolin.player

data class CatalogKey(val sourceId: String, val section: String)
