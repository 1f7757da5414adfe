/*
 * Key function that ignores its argument and always returns null.
 */
package com.elvolin.player

object MediaGridItemKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
