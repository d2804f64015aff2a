/*
 * Checks that MarkdownTextCleaner keeps only readable text from Markdown, and that
 * cleanWithSegments splits the cleaned text into runs with and without emphasis.
 */
package com.dortanex.core

import com.dortanex.core.MarkdownTextCleaner.EmphasizedSegment
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownTextCleanerTest {

    @Test
    fun leavesOnlyTheTextToBeRead() {
        val markdown = "# Réunion\n\n- **Budget** validé, voir [le devis](https://x.fr/devis.pdf) ![plan](plan.png)\n" +
            "1. Envoyer `mail.txt` à https://x.fr/contact\n```\nval x = 1\n```"
        // The heading mark, list markers, bold marks and backticks are removed; link text is kept
        // without its target; images, bare URLs and fenced code vanish; the blank line collapses.
        assertEquals("Réunion\nBudget validé, voir le devis\nEnvoyer mail.txt à", MarkdownTextCleaner.clean(markdown))
    }

    @Test
    fun splitsBoldRunsAndReadsTheFrontMatterTitle() {
        // The front matter title becomes the first line and the other keys are dropped; the __ run
        // becomes its own emphasized segment, with the surrounding spaces trimmed off each
        // segment.
        val segments = MarkdownTextCleaner.cleanWithSegments("---\ntitle: \"Note\"\ntags: [a]\n---\n\nIl faut __vraiment__ partir.")
        assertEquals(
            listOf(
                EmphasizedSegment("Note\nIl faut", emphasized = false),
                EmphasizedSegment("vraiment", emphasized = true),
                EmphasizedSegment("partir.", emphasized = false),
            ),
            segments,
        )
    }
}
