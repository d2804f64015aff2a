/*
 * Tests SentenceSplitter, which turns streamed text chunks into fragments tagged SOFT, STRONG or
 * CUT. It holds text back until a boundary is certain and releases the remainder on flush.
 */
package com.dortanex.core

import org.junit.Assert.assertEquals
import org.junit.Test

class SentenceSplitterTest {

    @Test
    fun cutsStreamedTokensIntoSentencesButNotAfterAnAbbreviationOrADecimal() {
        val splitter = SentenceSplitter()
        // "M." and "3." are not taken as sentence ends, even when a chunk stops right after the
        // dot; the comma gives a SOFT end.
        val out = listOf("Bonjour M. Du", "pont, il fait 3.", "5 degrés. Comm", "ent allez", "-vous ? Bi", "en")
            .flatMap { splitter.push(it) }
        assertEquals(
            listOf(
                SentenceFragment("Bonjour M. Dupont,", SentenceEndType.SOFT),
                SentenceFragment("il fait 3.5 degrés.", SentenceEndType.STRONG),
                SentenceFragment("Comment allez-vous ?", SentenceEndType.STRONG),
            ),
            out,
        )
        // flush returns the unfinished "Bien" as a CUT fragment.
        assertEquals(listOf(SentenceFragment("Bien", SentenceEndType.CUT)), splitter.flush())
    }

    @Test
    fun aLongRunWithoutPunctuationIsCutAtTheLastSpaceBeforeTheLimit() {
        val splitter = SentenceSplitter(maxChars = 20)
        // "une phrase sans aucune" is 22 characters, over 20, so the cut falls at the space after
        // "sans". "aucune ponctuation qui" is also 22 characters, so the next cut comes after
        // "ponctuation".
        val out = splitter.push("une phrase sans aucune ponctuation qui continue")
        assertEquals(
            listOf(
                SentenceFragment("une phrase sans", SentenceEndType.CUT),
                SentenceFragment("aucune ponctuation", SentenceEndType.CUT),
            ),
            out,
        )
        // "qui continue" stays buffered until flush.
        assertEquals(listOf(SentenceFragment("qui continue", SentenceEndType.CUT)), splitter.flush())
    }
}
