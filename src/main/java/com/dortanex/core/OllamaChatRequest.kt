/*
 * Serializable chat request of model and messages; streaming defaults to true, while options and
 * tools default to null.
 */
package com.dortanex.core

import kotlinx.serialization.Serializable

@Serializable
data class OllamaChatRequest(
    val model: String,
    val messages: List<OllamaWireMessage>,
    val stream: Boolean = true,
    val options: OllamaOptions? = null,
    val tools: List<WireTool>? = null,
)
