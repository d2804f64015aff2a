/*
 * Serializable tool call; type and function default to null when a field is absent.
 */
package com.dortanex.core

import kotlinx.serialization.Serializable

@Serializable
data class OllamaToolCall(
    val type: String? = null,
    val function: OllamaToolFunction? = null
)
