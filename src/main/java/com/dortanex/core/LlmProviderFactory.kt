/*
 * Turns a runtime configuration into the matching LlmProvider. The configuration is normalized
 * first, so every provider gets a trimmed URL, model and key. The type alone then picks the
 * implementation. Tools and the registry reach every branch, while the local engine and the stats
 * callback reach only the local provider.
 */
package com.dortanex.core

import io.ktor.client.HttpClient

object LlmProviderFactory {
    fun create(
        config: LlmRuntimeConfig,
        client: HttpClient,
        tools: List<LlmTool> = emptyList(),
        localEngine: LocalLlmEngine? = null,
        onLocalStats: ((LocalTurnStats) -> Unit)? = null,
        toolRegistry: LlmToolRegistry? = null,
    ): LlmProvider {
        val normalizedConfig = config.normalized()
        // The when is exhaustive over the enum, so adding a provider type fails compilation until
        // it gets a branch here.
        return when (normalizedConfig.type) {
            LlmProviderType.OLLAMA -> OllamaProvider(normalizedConfig, client, tools, toolRegistry)
            // OpenRouter et NVIDIA partagent le même client compatible OpenAI :
            // seuls l'URL de base et le modèle diffèrent.
            LlmProviderType.OPENROUTER,
            LlmProviderType.NVIDIA,
            -> OpenAiCompatibleProvider(normalizedConfig, client, tools, toolRegistry)
            LlmProviderType.LOCAL ->
                LocalLlmProvider(normalizedConfig, localEngine, tools, onStats = onLocalStats, toolRegistry = toolRegistry)
        }
    }
}
