package com.dortanex.core

import kotlinx.serialization.json.JsonObject

/**
 * The static description of a tool advertised to the model: its name, what it
 * does, and the JSON schema of its parameters.
 */
data class LlmToolSpec(
    val name: String,
    val description: String,
    val parameters: JsonObject,
)
