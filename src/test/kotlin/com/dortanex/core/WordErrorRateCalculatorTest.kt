package com.dortanex.core

import org.junit.Assert.assertEquals
import org.junit.Test

class WordErrorRateCalculatorTest {

    @Test
    fun countsSubstitutionsDeletionsAndInsertionsAfterNormalising() {
        // Case, accents, apostrophes and final punctuation do not count as errors.
        val wer = WordErrorRateCalculator.compute("L'été, le chat dort sur le canapé.", "bien l ete chat dors sur le canape")
        assertEquals(1, wer.substitutions)
        assertEquals(1, wer.deletions)
        assertEquals(1, wer.insertions)
        assertEquals(8, wer.referenceWords)
        assertEquals(3f / 8, wer.value, 1e-6f)
        // Non-breaking spaces before punctuation and carriage returns separate words too.
        assertEquals(0f, WordErrorRateCalculator.compute("Bonjour\u00a0! Ça va\u202f?\r\nOui", "bonjour ça va oui").value, 0f)
    }

    @Test
    fun anEmptyReferenceWithWordsHeardIsAFullError() {
        val wer = WordErrorRateCalculator.compute(" … ", "euh bonjour")
        assertEquals(2, wer.insertions)
        assertEquals(1f, wer.value, 0f)
    }
}
