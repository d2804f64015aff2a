package com.dortanex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One message of Ollama's `/api/chat`. A `tool` message names its tool in [toolName].
 */
@Serializable
data class OllamaWireMessage(
    val role: String,
    val content: String? = null,
    @SerialName("tool_calls") val toolCalls: List<OllamaToolCall>? = null,
    @SerialName("tool_name") val toolName: String? = null,
)
