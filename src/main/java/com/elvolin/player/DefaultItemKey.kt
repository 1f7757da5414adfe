/*
 * Key function that ignores its argument and always returns null.
 */
package com.elvolin.player

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
