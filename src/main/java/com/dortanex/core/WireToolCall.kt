package com.dortanex.core

import kotlinx.serialization.Serializable

/**
 * A tool call in the OpenAI-compatible wire shape. Streamed fragments carry an [index] and only
 * some of the other fields, so every field defaults to null.
 */
@Serializable
data class WireToolCall(
    val index: Int? = null,
    val id: String? = null,
    val type: String? = null,
    val function: WireToolFunction? = null,
)
