/*
 * An IllegalArgumentException subtype that carries only the given message.
 */
package com.elvolin.player

class GuideUnavailable(message: String) : IllegalArgumentException(message)
