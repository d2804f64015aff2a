package com.dortanex.core

import java.text.Normalizer
import java.util.Locale

/**
 * Computes the word error rate between a reference text and a hypothesis
 * (e.g. a transcription).
 *
 * Both texts are lowercased, accent-stripped (é = e) and punctuation-stripped,
 * then split into words before being aligned.
 */
public object WordErrorRateCalculator {

    /**
     * Apostrophes and hyphens are included, so "l'homme" yields the two words "l" and "homme".
     */
    private val punctuation = charArrayOf('.', ',', '!', '?', ';', ':', '"', '\'', '(', ')', '[', ']', '-', '…', '«', '»')

    /** Lowercase, strip accents, replace [punctuation] and whitespace characters (non-breaking spaces, carriage returns) with spaces, then split on whitespace — a hyphenated word becomes two separate tokens. */
    public fun normalize(text: String): List<String> = text
        .lowercase(Locale.FRENCH)
        .stripAccents()
        .map { if (it in punctuation || it.isWhitespace()) ' ' else it }
        .joinToString("")
        .split(' ', '\t', '\n')
        .filter { it.isNotBlank() }

    /** NFD decompose, strip combining diacritical marks — e.g: é → e, NFD decomposes to e + combining acute accent (◌́), so stripping Character.NON_SPACING_MARK leaves the bare base letter. */
    private fun String.stripAccents(): String =
        Normalizer.normalize(this, Normalizer.Form.NFD)
            .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }

    /**
     * Word-level Levenshtein alignment between [reference] and [hypothesis],
     * tracking how many substitutions, deletions and insertions the chosen
     * alignment uses.
     *
     * @return the error breakdown for the normalized word lists */
    public fun compute(reference: String, hypothesis: String): WordErrorRate {
        val ref = normalize(reference)
        val hyp = normalize(hypothesis)

        val rowCount = ref.size + 1
        val colCount = hyp.size + 1

        // Each table is (ref.size + 1) × (hyp.size + 1); row 0 and column 0 stand for an empty
        // word list.
        val dist = Array(rowCount) { IntArray(colCount) }
        val sub = Array(rowCount) { IntArray(colCount) }
        val del = Array(rowCount) { IntArray(colCount) }
        val ins = Array(rowCount) { IntArray(colCount) }

        for (i in 1 until rowCount) { dist[i][0] = i; del[i][0] = i } // i deletions to empty hypothesis
        for (j in 1 until colCount) { dist[0][j] = j; ins[0][j] = j } // j insertions from empty reference

        for (i in 1 until rowCount) {
            for (j in 1 until colCount) {
                val subCost = if (ref[i - 1] == hyp[j - 1]) 0 else 1
                val substitute = dist[i - 1][j - 1] + subCost
                val delete = dist[i - 1][j] + 1
                val insert = dist[i][j - 1] + 1
                val best = minOf(substitute, delete, insert)
                dist[i][j] = best

                // On a tie, substitution wins over deletion and deletion over insertion; the total
                // stays the same, but the breakdown depends on this order.
                if (best == substitute) {
                    // A matching word adds subCost 0, so sub + del + ins always equals dist[i][j]
                    // along the chosen path.
                    sub[i][j] = sub[i - 1][j - 1] + subCost
                    del[i][j] = del[i - 1][j - 1]
                    ins[i][j] = ins[i - 1][j - 1]
                } else if (best == delete) {
                    sub[i][j] = sub[i - 1][j]
                    del[i][j] = del[i - 1][j] + 1
                    ins[i][j] = ins[i - 1][j]
                } else {
                    sub[i][j] = sub[i][j - 1]
                    del[i][j] = del[i][j - 1]
                    ins[i][j] = ins[i][j - 1] + 1
                }
            }
        }

        // Two texts that normalize to no words give all zeros with referenceWords 0, so value is
        // 0.
        return WordErrorRate(
            reference = reference,
            hypothesis = hypothesis,
            substitutions = sub[ref.size][hyp.size],
            deletions = del[ref.size][hyp.size],
            insertions = ins[ref.size][hyp.size],
            referenceWords = ref.size,
        )
    }
}
