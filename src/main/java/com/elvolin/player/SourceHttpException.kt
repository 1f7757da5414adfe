/*
 * Wraps an HTTP status in an IllegalArgumentException whose message embeds that status.
 */
package com.elvolin.player

class SourceHttpException(val status: Int) : IllegalArgumentException("The source returned HTTP $status.")
