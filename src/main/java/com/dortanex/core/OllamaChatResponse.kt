/*
 * Serializable chat reply; absent fields default to no message, not done, and no error.
 */
package com.dortanex.core

import kotlinx.serialization.Serializable

@Serializable
data class OllamaChatResponse(
    val message: OllamaWireMessage? = null,
    val done: Boolean = false,
    val error: String? = null,
)
