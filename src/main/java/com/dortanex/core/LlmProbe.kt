package com.dortanex.core

import kotlinx.coroutines.withTimeout

/**
 * Sonde d'un fournisseur pour valider la configuration : envoie une invite minimale
 * et renvoie la réponse complète, débarrassée des espaces de bord.
 * Générique — compatible Ollama, OpenRouter et NVIDIA via [LlmProvider].
 */
object LlmProbe {
    const val DEFAULT_PROMPT = "Réponds uniquement par le mot : ok"

    /** Délai maximal de la sonde ; au-delà, [run] échoue par dépassement de délai. */
    const val DEFAULT_TIMEOUT_MILLIS = 60_000L

    suspend fun run(
        provider: LlmProvider,
        prompt: String = DEFAULT_PROMPT,
        timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
    ): String = withTimeout(timeoutMillis) {
        // withTimeout covers both the streamResponse call and the whole collection, so a stream
        // that starts but never finishes also fails with a timeout.
        val out = StringBuilder()
        // The model field is left empty and temperature is 0.0, and the prompt is the only
        // message, with no system message.
        provider.streamResponse(LlmRequest("", listOf(ConversationMessage(MessageRole.USER, prompt)), 0.0))
            .collect { out.append(it) }
        // Fragments are joined first and trimmed once, so spaces at the edge of a single fragment
        // are kept.
        out.toString().trim()
    }
}
