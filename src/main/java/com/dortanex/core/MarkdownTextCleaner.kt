/*
 * Turns Markdown-style text into plain text by running a fixed sequence of regex replacements, and
 * can also split text into bold and plain segments. The segment path strips frontmatter once, cuts
 * the text at each bold span, and runs every piece through clean on its own, so a pattern that
 * spans a bold boundary is never seen whole. The order of the replacements in clean matters,
 * because later patterns rely on earlier ones having removed their characters.
 */
package com.dortanex.core

object MarkdownTextCleaner {
    data class EmphasizedSegment(val text: String, val emphasized: Boolean)

    /**
     * Each piece is cleaned separately: "Hi **there** you" gives ("Hi", false), ("there", true),
     * ("you", false).
     */
    fun cleanWithSegments(text: String): List<EmphasizedSegment> {
        val source = stripFrontmatter(text)
        val segments = mutableListOf<EmphasizedSegment>()
        var cursor = 0

        BOLD.findAll(source).forEach { match ->
            val before = source.substring(cursor, match.range.first)
            if (before.isNotBlank()) segments += EmphasizedSegment(clean(before), emphasized = false)
            // The alternative that did not match yields an empty group, so ifBlank falls back to
            // the __ group.
            val emphasized = match.groupValues[1].ifBlank { match.groupValues[2] }
            segments += EmphasizedSegment(clean(emphasized), emphasized = true)
            cursor = match.range.last + 1
        }
        if (cursor < source.length) {
            val tail = source.substring(cursor)
            if (tail.isNotBlank()) segments += EmphasizedSegment(clean(tail), emphasized = false)
        }

        /**
         * Drops pieces that cleaning emptied, such as bold text that held only an image.
         */
        return segments.filter { it.text.isNotBlank() }
    }

    fun clean(text: String): String {
        var value = stripFrontmatter(text)
        // Fenced blocks go first, before EMPHASIS and the inline-code pattern take their backticks.
        value = value.replace(Regex("""(?s)```.*?```"""), " ")
        // Rules run before bullets, so "- - -" is not read as a list item.
        value = RULE.replace(value, " ")
        value = HEADING.replace(value, "")
        value = QUOTE.replace(value, "")
        value = BULLET.replace(value, "")
        value = NUMBERED.replace(value, "")
        // Images go before links, or LINK would take the bracket part and leave a stray "!".
        value = IMAGE.replace(value, " ")
        // Keeps only the label, so "[docs](x)" becomes "docs".
        value = LINK.replace(value, "$1")
        // Removes every run of these characters anywhere, including inside words, so "snake_case"
        // becomes "snakecase".
        value = EMPHASIS.replace(value, "")
        value = value.replace(Regex("""!\[[^\]]*]\([^)]*\)"""), " ")
        value = value.replace(Regex("""https?://\S+"""), " ")
        // Drops bare file names with at least two characters before the dot, such as "cover.png".
        value = value.replace(
            Regex("""\b[A-Za-z0-9_-]{2,}\.(?:jpg|jpeg|png|webp|gif|svg|mp3|mp4|pdf|zip|json|html?|css|js)\b""", RegexOption.IGNORE_CASE),
            " ",
        )
        // Drops bracketed pairs of one- to four-digit numbers, such as "[12, 340]".
        value = value.replace(Regex("""\[[0-9]{1,4}\s*,\s*[0-9]{1,4}\]"""), " ")
        value = value.replace(Regex("""`([^`]*?)`"""), "$1")
        // Whitespace is collapsed in three steps: "a \n\n b" becomes "a \n b" and then "a\nb", so
        // blank lines vanish.
        value = HORIZONTAL_SPACES.replace(value, " ")
        value = MULTI_NEWLINES.replace(value, "\n")
        value = NEWLINE_PADDING.replace(value, "\n")
        return value.trim()
    }

    private fun stripFrontmatter(text: String): String {
        // Only a block at the very start counts. It is replaced by its title value on a line of its
        // own (the block swallows the line breaks after it), or removed if there is no title.
        val match = FRONTMATTER.find(text) ?: return text
        // The title value is taken without its quotes, so title: "Intro" gives Intro.
        val title = FRONTMATTER_TITLE.find(match.groupValues[1])?.groupValues?.get(1)?.trim().orEmpty()
        return text.replaceRange(match.range, if (title.isEmpty()) "" else "$title\n")
    }

    private val RULE = Regex("""(?m)^\s*([-*_])(\s*\1){2,}\s*$""")
    private val HEADING = Regex("""(?m)^\s{0,3}#{1,6}\s*""")
    private val QUOTE = Regex("""(?m)^\s*>+\s?""")
    private val BULLET = Regex("""(?m)^\s*[-*+]\s+""")
    private val NUMBERED = Regex("""(?m)^\s*\d+[.)]\s+""")
    private val IMAGE = Regex("""!\[[^\]]*]\([^)]*\)""")
    private val LINK = Regex("""\[([^\]]*)]\([^)]*\)""")
    private val EMPHASIS = Regex("""[*_`~]+""")
    private val BOLD = Regex("""\*\*(.+?)\*\*|__(.+?)__""")
    /**
     * Without (?m), the ^ anchors only at the start of the string, and a closing --- line is
     * required.
     */
    private val FRONTMATTER = Regex("""(?s)^---\s*\n(.*?)\n---\s*\n?""")
    private val FRONTMATTER_TITLE = Regex("""(?m)^\s*title\s*:\s*["']?(.+?)["']?\s*$""")
    private val HORIZONTAL_SPACES = Regex("""[ \t\u000B\u000C]+""")
    private val MULTI_NEWLINES = Regex("""\n{2,}""")
    private val NEWLINE_PADDING = Regex(""" ?\n ?""")
}
