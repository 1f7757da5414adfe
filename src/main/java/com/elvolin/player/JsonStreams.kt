/*
 * Reads a JSON array of flat objects as a stream and hands each object to a callback as a string
 * map, without loading the whole response at once.
 */
package com.elvolin.player

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Reader

object JsonStreams {
    /**
     * Numbers come back as their literal text and booleans as true or false; null, arrays and
     * objects are skipped and give an empty string.
     */
    fun scalar(reader: JsonReader): String = when (reader.peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
        JsonToken.BOOLEAN -> reader.nextBoolean().toString()
        else -> {
            reader.skipValue()
            ""
        }
    }

    fun fields(reader: JsonReader): Map<String, String> {
        val values = linkedMapOf<String, String>()
        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            val value = scalar(reader)
            // Empty results are dropped, so null, nested and empty-string fields are all absent; a
            // repeated key keeps its last value.
            if (value.isNotEmpty()) values[key] = value
        }
        reader.endObject()
        return values
    }

    fun rows(input: Reader, consume: (Map<String, String>) -> Unit) {
        val reader = JsonReader(input)
        require(reader.peek() == JsonToken.BEGIN_ARRAY) { "The provider did not return a catalog." }
        reader.beginArray()
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.BEGIN_OBJECT) consume(fields(reader)) else reader.skipValue()
        }
        reader.endArray()
        require(reader.peek() == JsonToken.END_DOCUMENT) { "The catalog response was incomplete." }
    }
}
