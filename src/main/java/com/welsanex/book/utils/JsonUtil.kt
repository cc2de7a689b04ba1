/*
 * Both helpers scan the text directly without parsing it, so invalid JSON still comes out, just
 * unevenly indented.
 */
package com.welsanex.book.utils

/**
 * Text helpers for logging JSON.
 */
object JsonUtil {

    /** Indents JSON text, four spaces a level; brackets inside strings are left alone. */
    fun formatJson(json: String): String {
        val sb = StringBuilder()
        var level = 0
        var inString = false
        var i = 0
        while (i < json.length) {
            val c = json[i]
            if (inString) {
                sb.append(c)
                // An escaped character is copied along with its backslash, so \" inside a string
                // does not end it.
                if (c == '\\' && i + 1 < json.length) {
                    sb.append(json[i + 1])
                    i++
                } else if (c == '"') {
                    inString = false
                }
            } else {
                // Outside strings, whitespace is dropped and each bracket or comma starts a new
                // line: {"a":[1,2]} becomes the lines {, "a":[, 1,, 2, ] and } with 0, 4, 8, 8, 4
                // and 0 spaces.
                when (c) {
                    '"' -> {
                        inString = true
                        sb.append(c)
                    }
                    '{', '[' -> {
                        level++
                        sb.append(c).append('\n').append("    ".repeat(level))
                    }
                    '}', ']' -> {
                        // coerceAtLeast keeps an extra closing bracket from asking repeat for a
                        // negative count.
                        level--
                        sb.append('\n').append("    ".repeat(level.coerceAtLeast(0))).append(c)
                    }
                    ',' -> sb.append(c).append('\n').append("    ".repeat(level.coerceAtLeast(0)))
                    ' ', '\n', '\r', '\t' -> {
                    }
                    else -> sb.append(c)
                }
            }
            i++
        }
        return sb.toString()
    }

    /** Turns \uXXXX escapes into their characters. */
    fun decodeUnicode(text: String): String {
        return Regex("\\\\u([0-9a-fA-F]{4})").replace(text) {
            it.groupValues[1].toInt(16).toChar().toString()
        }
    }
}
