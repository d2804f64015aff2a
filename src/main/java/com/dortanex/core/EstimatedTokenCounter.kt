package com.dortanex.core

import kotlin.math.ceil

/**
 * Estimation heuristique en l'absence d'un vrai tokenizer.
 */
object EstimatedTokenCounter : TokenCounter {
    /**
     * Rounds up: 36 characters estimate 10 tokens, 37 estimate 11.
     */
    override fun count(text: String): Int = if (text.isEmpty()) 0 else ceil(text.length / 3.6).toInt()
}
