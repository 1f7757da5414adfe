package com.elvolin.player

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Turns an index into the key of items[index]. An index outside items throws.
 */
class MediaGridItemKey(private val key: Function1<LibraryItem, Any>, private val items: List<LibraryItem>) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
