package com.dortanex.core

/**
 * Counts the tokens in a piece of text, for budget-fitting an LLM context window.
 */
fun interface TokenCounter {
    /**
     * As a fun interface, a lambda like { it.length } implements it.
     */
    fun count(text: String): Int
}
