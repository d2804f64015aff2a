/*
 * Holds a model and temperature pair, defaulting to the Ollama model and the shared default
 * temperature.
 */
package com.dortanex.core

data class LlmSettings(
    val model: String = DEFAULT_MODEL,
    val temperature: Double = LlmRuntimeConfig.DEFAULT_TEMPERATURE,
) {
    companion object {
        /** Modèle Ollama par défaut. */
        const val DEFAULT_MODEL = "qwen2.5:3b-instruct"
    }
}
