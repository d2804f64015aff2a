package com.dortanex.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A tool's name, description and JSON schema of its parameters, as declared to the model.
 */
@Serializable
data class WireToolDefinition(
    val name: String,
    val description: String,
    val parameters: JsonObject,
)
