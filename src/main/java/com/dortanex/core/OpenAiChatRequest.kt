package com.dortanex.core

import kotlinx.serialization.Serializable

/**
 * Body of an OpenAI-compatible `/chat/completions` request. Streaming is on unless the caller
 * sets stream to false; null tools are left out of the JSON.
 */
@Serializable
data class OpenAiChatRequest(
    val model: String,
    val messages: List<WireMessage>,
    val temperature: Double,
    val tools: List<WireTool>? = null,
    val stream: Boolean = true,
)
