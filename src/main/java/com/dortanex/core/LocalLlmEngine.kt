/*
 * Declares a local model engine that takes messages and tools as JSON strings and passes generated
 * text to onText.
 */
package com.dortanex.core

interface LocalLlmEngine {
    suspend fun generate(
        messagesJson: String,
        toolsJson: String,
        options: LocalGenerationOptions,
        onText: (String) -> Boolean,
    ): String

    suspend fun warmup(
        messagesJson: String,
        toolsJson: String,
    ) = Unit

    /**
     * Returns -1 unless an implementation overrides it.
     */
    fun countTokens(text: String): Int = -1

    fun cancel()
}
