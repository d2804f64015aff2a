package com.dortanex.core

/**
 * Word-level edit-distance breakdown between a [reference] and a [hypothesis]:
 * substitutions, deletions and insertions, plus the derived [value].
 *
 * Keeping the three counts apart tells "misheard words" (substitutions) from
 * "dropped words" (deletions) from "extra words" (insertions), which a single
 * rate can't.
 */
public data class WordErrorRate(
    val reference: String,
    val hypothesis: String,
    public val substitutions: Int,
    public val deletions: Int,
    public val insertions: Int,
    val referenceWords: Int,
) {
    /** Total edits needed to turn [hypothesis] into [reference]. */
    public val errors: Int get() = substitutions + deletions + insertions

    /**
     * Error rate as a float in 0..1+ (errors / referenceWords) — may exceed 1
     * when insertions alone outnumber reference words. Zero when
     * [referenceWords] is zero and there are no errors, 1.0 when
     * [referenceWords] is zero but errors exist.
     */
    public val value: Float
        get() = if (referenceWords == 0) if (errors == 0) 0f else 1f else errors.toFloat() / referenceWords

    /** [value] × 100. */
    public val percent: Float get() = value * 100f

    /** True when [hypothesis] matches [reference] exactly after normalization. */
    public val isExactMatch: Boolean get() = errors == 0
}
