package com.dortanex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One chat message in the OpenAI-compatible wire shape (also the local engine's). An assistant
 * turn may carry [toolCalls] instead of content; a `tool` message ties its result to a call
 * through [toolCallId].
 */
@Serializable
data class WireMessage(
    val role: String,
    val content: String? = null,
    @SerialName("tool_calls") val toolCalls: List<WireToolCall>? = null,
    @SerialName("tool_call_id") val toolCallId: String? = null,
)
