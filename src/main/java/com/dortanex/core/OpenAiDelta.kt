package com.dortanex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OpenAI-compatible wire delta. Its `tool_calls` is a list of [WireToolCall].
 */
@Serializable
internal data class OpenAiDelta(
    val content: String? = null,
    @SerialName("tool_calls") val toolCalls: List<WireToolCall>? = null,
)
