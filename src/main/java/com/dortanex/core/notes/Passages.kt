package com.dortanex.core.notes

import java.text.Normalizer

/**
 * Extracting relevant passages: we cut out the part of the body
 * that starts at the paragraph best matching the words of the request,
 * within a character budget.
 */
object Passages {

    /**
     * Extract from [body], starting at the paragraph that contains the most
     * [words], of at most [maxChars] characters.
     */
    fun around(body: String, words: List<String>, maxChars: Int): String {
        val text = body.trim()
        if (text.length <= maxChars) return text

        val terms = words.map(::fold).filter { it.isNotEmpty() }
        // Score paragraphs, then start from the highest-scoring one.
        val paragraphs = splitParagraphs(text)
        var start = 0
        var bestScore = 0
        for ((offset, paragraph) in paragraphs) {
            val foldedText = fold(paragraph)
            val score = terms.count { foldedText.contains(it) }
            if (score > bestScore) {
                bestScore = score
                start = offset
            }
        }

        // Take at most maxChars from there.
        val end = minOf(start + maxChars, text.length)
        var excerpt = text.substring(start, end)
        if (end < text.length) {
            // Cut the end on a break or a space.
            val lastBreak = excerpt.lastIndexOfAny(charArrayOf())
            excerpt = (if (lastBreak > maxChars / 2) {
                excerpt.substring(0, lastBreak + 1)
            } else {
                val lastSpace = excerpt.lastIndexOf(' ')
                excerpt.substring(0, if (lastSpace > maxChars / 2) lastSpace else excerpt.length)
            }).trimEnd() + ""
        }
        val prefix = if (start > 0) "" else ""
        return prefix + excerpt.trim()
    }

    // Splits the text into paragraphs, each with its start offset.
    private fun splitParagraphs(text: String): List<Pair<Int, String>> {
        val result = ArrayList<Pair<Int, String>>()
        val regex = Regex("")
        var last = 0
        for (match in regex.findAll(text)) {
            if (match.range.first > last) {
                result.add(last to text.substring(last, match.range.first))
            }
            last = match.range.last + 1
        }
        if (last < text.length) result.add(last to text.substring(last))
        return result
    }

    private fun fold(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex(""), "")
}
