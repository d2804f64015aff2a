package com.dortanex.core

/**
 * Measurements and sent context for one turn.
 */
data class TurnRecord(
    val startedAt: Long,
    val provider: String,
    val model: String,
    val project: String?,
    val question: String,
    val parts: PromptBreakdown,
    val promptTokens: Int,
    val cachedTokens: Int,
    val outputTokens: Int,
    val prefillMs: Long,
    val generationMs: Long,
    val retrievalMs: Long,
    val firstTokenMs: Long,
    val totalMs: Long,
    val rounds: Int,
    val ramAppMb: Int,
    val ramFreeMb: Int,
    val extracts: List<ExtractLine>,
    val sentProject: String = "",
    val sentHistory: String = "",
    val sentExtracts: String = "",
    val answer: String = "",
    /** Human-readable summary of the inference settings. */
    val settingsText: String = "",
) {
    /** Prompt tokens actually reprocessed: total minus KV-cache reuse. -1 when unknown. */
    val newTokens: Int
        get() = if (promptTokens < 0 || cachedTokens < 0) -1 else promptTokens - cachedTokens

    /**
     * Example: 500 new tokens in 250 ms gives 2000.0; unknown newTokens (-1) or zero time gives
     * 0.0.
     */
    val prefillTokensPerSecond: Double
        get() = if (newTokens > 0 && prefillMs > 0) newTokens * 1000.0 / prefillMs else 0.0

    /** Fraction of the prompt reused from the KV cache, as a 0-100 percentage. -1 when unknown. */
    val cacheReusePercent: Int
        get() = if (promptTokens > 0 && cachedTokens >= 0) cachedTokens * 100 / promptTokens else -1

    val tokensPerSecond: Double
        get() {
            // Guards the division; no output or no measured time reports 0.0.
            if (generationMs <= 0 || outputTokens <= 0) return 0.0
            // Example: 120 tokens over 3000 ms gives 40.0 tokens per second.
            return outputTokens * 1000.0 / generationMs
        }
}
