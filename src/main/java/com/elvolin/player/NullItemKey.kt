/*
 * Two key functions that ignore their item and always return null.
 */
package com.elvolin.player

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

internal object NullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
