/*
 * Catalog update failure; code that catches IllegalArgumentException also catches it.
 */
package com.elvolin.player

class CatalogUpdateException(message: String) : IllegalArgumentException(message)
