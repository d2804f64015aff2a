package com.dortanex.android.ui

import org.jsoup.nodes.Entities

/** A Markdown text as a plain HTML page: headings, list items and paragraphs, the text escaped. */
internal fun renderMarkdown(markdown: String): String = buildString {
    append("<html><body>")
    markdown.lines().forEach { line ->
        val trimmed = line.trim()
        val level = trimmed.takeWhile { it == '#' }.length
        when {
            trimmed.isEmpty() -> Unit
            level in 1..6 -> append("<h$level>").append(Entities.escape(trimmed.drop(level).trim())).append("</h$level>")
            trimmed.startsWith("- ") || trimmed.startsWith("* ") -> append("<li>").append(Entities.escape(trimmed.drop(2))).append("</li>")
            else -> append("<p>").append(Entities.escape(trimmed)).append("</p>")
        }
    }
    append("</body></html>")
}
