/*
 * Parses positional %N$s slots from a format string, so values can be pulled out of a rendered
 * message and put into another string.
 */
package com.elvolin.player


class MessageTemplate(
    val source: String,
) {
    private val slots = Regex("%([1-9])" + Regex.escape("$") + "s")
    private val tokens = slots.findAll(source).toList()
    /**
     * Literal text is escaped and each slot becomes a lazy group, so "%1$s of %2$s" matches "3 of
     * 9" as 3 and 9.
     */
    private val pattern = buildString {
        var end = 0
        tokens.forEach { token ->
            append(Regex.escape(source.substring(end, token.range.first)))
            append("(.*?)")
            end = token.range.last + 1
        }
        append(Regex.escape(source.substring(end)))
    }.toRegex(RegexOption.DOT_MATCHES_ALL)

    fun arguments(text: String): List<String>? {
        val match = pattern.matchEntire(text) ?: return null
        // Sized to the highest slot number; unused slots stay empty.
        val values = MutableList(tokens.maxOfOrNull { it.groupValues[1].toInt() } ?: 0) { "" }
        tokens.forEachIndexed { i, token -> values[token.groupValues[1].toInt() - 1] = match.groupValues[i + 1] }
        return values
    }

    fun render(translation: String, arguments: List<String>): String =
        slots.replace(translation) { match ->
            arguments.getOrNull(match.groupValues[1].toInt() - 1) ?: match.value
        }
}
