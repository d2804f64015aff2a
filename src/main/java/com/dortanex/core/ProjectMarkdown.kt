package com.dortanex.core

/**
 * Pure editing and generation of the `projet.md` of a project.
 *
 * The document follows a fixed structure, with two levels of heading:
 *
 * ```
 * # Title
 *
 * ## Description
 *
 * ## Objectifs
 * - ...
 *
 * ## Tâches
 *
 * ### Todo
 * - [ ] ...
 *
 * ### Doing
 * - [ ] ...
 *
 * ### Done
 *
 *
 * ## Notes
 * ```
 *
 * The document is read by cutting the content after a heading up to the next
 * boundary heading (`## ` for the sections, `## ` or `### ` for the columns) and
 * is only ever rewritten in full from this fixed structure.
 */
object ProjectMarkdown {

    const val DESCRIPTION = "Description"
    const val OBJECTIFS = "Objectifs"
    const val TACHES = "Tâches"
    const val TODO = "Todo"
    const val DOING = "Doing"
    const val DONE = "Done"
    const val NOTES = "Notes"

    /** The empty structure generated for a new project, titled [name]. */
    fun template(name: String): String = buildString {
        appendLine("# ${name.ifBlank { "projet" }}")
        appendLine()
        appendLine("## $DESCRIPTION")
        appendLine()
        appendLine("## $OBJECTIFS")
        appendLine("- ")
        appendLine()
        appendLine("## $TACHES")
        appendLine()
        appendLine("### $TODO")
        appendLine("- [ ] ")
        appendLine()
        appendLine("### $DOING")
        appendLine("- [ ] ")
        appendLine()
        appendLine("### $DONE")
        appendLine()
        appendLine()
        appendLine("## $NOTES")
    }.trimEnd()

    /** Generates the whole document from the given section bodies. */
    fun compose(
        name: String,
        description: String = "",
        objectifs: String = "",
        todo: String = "",
        doing: String = "",
        done: String = "",
        notes: String = "",
    ): String = buildString {
        appendLine("# ${name.ifBlank { "projet" }}")
        appendLine()
        appendSection("## $DESCRIPTION", description)
        appendSection("## $OBJECTIFS", objectifs)
        appendLine("## $TACHES")
        appendLine()
        appendSection("### $TODO", todo)
        appendSection("### $DOING", doing)
        appendSection("### $DONE", done)
        appendSection("## $NOTES", notes)
    }.trimEnd()

    /** The body of the level-2 section [title], or an empty string if absent. */
    fun sectionBody(markdown: String, title: String): String =
        bodyAfter(markdown, "## $title") { it.startsWith("## ") }

    /** The body of the level-3 sub-section [title], or an empty string if absent. */
    fun subSectionBody(markdown: String, title: String): String =
        bodyAfter(markdown, "### $title") { it.startsWith("## ") || it.startsWith("### ") }

    /**
     * The lines after the exact [header] line, up to — not including — the next
     * line matching [isBoundary]. Empty when the header is not present.
     *
     * Headings are compared on their trimmed text.
     */
    private fun bodyAfter(
        markdown: String,
        header: String,
        isBoundary: (String) -> Boolean,
    ): String {
        val lines = markdown.lines()
        val start = lines.indexOfFirst { it.trim() == header }
        if (start < 0) return ""
        val body = ArrayList<String>()
        for (i in start + 1 until lines.size) {
            if (isBoundary(lines[i].trim())) break
            body.add(lines[i])
        }
        return body.joinToString("\n").trim()
    }

    private fun StringBuilder.appendSection(header: String, body: String) {
        appendLine(header)
        appendLine()
        appendLine(body.trim())
        appendLine()
    }

    /**
     * Pulls a markdown document out of [raw]. When it starts with a fence
     * (` ```markdown … ``` ` or a bare ` ``` … ``` `), the opening fence line and
     * everything from the last fence on are dropped; otherwise the whole text is
     * kept. Always trimmed.
     */
    fun extract(raw: String): String {
        var s = raw.trim()
        if (s.startsWith("```")) {
            val firstNewline = s.indexOf('\n')
            if (firstNewline >= 0) s = s.substring(firstNewline + 1)
            val lastFence = s.lastIndexOf("```")
            if (lastFence >= 0) s = s.substring(0, lastFence)
        }
        return s.trim()
    }
}
