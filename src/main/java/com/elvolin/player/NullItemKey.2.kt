package com.elvolin.player

/**
 * Key function giving every item a null key.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
