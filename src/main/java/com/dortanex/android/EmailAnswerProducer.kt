/*
 * Sends a text to the configured language model as one request and returns the full streamed reply
 * as a single string.
 */
package com.dortanex.android

import com.dortanex.core.ConversationMessage
import com.dortanex.core.LlmProviderFactory
import com.dortanex.core.LlmRequest
import com.dortanex.core.MessageRole

class EmailAnswerProducer(private val runtime: DortanexRuntime) {
    suspend operator fun invoke(text: String): String {
        // The same effective config supplies both the provider setup and the model name, so the
        // two cannot disagree.
        val config = runtime.effectiveLlmConfig()
        val answer = StringBuilder()
        // Sends the text as one user message with no history.
        LlmProviderFactory.create(
            config, runtime.client, emptyList(), runtime.localEngine, null, null,
        ).streamResponse(
            LlmRequest(
                config.model,
                listOf(ConversationMessage(MessageRole.USER, text)),
                0.1,
            ),
        ).collect { delta -> answer.append(delta) }
        // This line runs only after the stream completes; a stream that emits nothing yields an
        // empty string.
        return answer.toString()
    }
}
