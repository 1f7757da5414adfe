/*
 * Adapts an HttpStreams receiver into a String-to-String function that delegates each call to its
 * text method.
 */
package com.elvolin.player

private class ValidatedTextReference(private val receiver: HttpStreams) : (String) -> String {
    override fun invoke(source: String) = receiver.text(source)
}
