/*
 * Lists the four backends that the factory and the configuration switch on.
 */
package com.dortanex.core

enum class LlmProviderType {
    OLLAMA,
    OPENROUTER,
    NVIDIA,
    LOCAL,
}
