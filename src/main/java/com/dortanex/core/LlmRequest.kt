/*
 * Carries one generation call: the model, the conversation messages and the sampling temperature.
 */
package com.dortanex.core

data class LlmRequest(
    val model: String,
    val messages: List<ConversationMessage>,
    val temperature: Double = LlmRuntimeConfig.DEFAULT_TEMPERATURE,
)
