@file:JvmName("LlmRuntimeConfigKt")

package com.dortanex.core

/**
 * This label is shown to the user, including in the missing-key message of validationError.
 */
val LlmProviderType.label: String
    get() = when (this) {
        LlmProviderType.OLLAMA -> "Ollama (local ou LAN)"
        LlmProviderType.OPENROUTER -> "OpenRouter"
        LlmProviderType.NVIDIA -> "NVIDIA AI API"
        LlmProviderType.LOCAL -> "IA locale (dans le téléphone)"
    }
