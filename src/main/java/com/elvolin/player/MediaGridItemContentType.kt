package com.elvolin.player

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Returns the content type of items[index]. An index outside items throws.
 */
class MediaGridItemContentType(private val contentType: Function1<LibraryItem, Any?>, private val items: List<LibraryItem>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
