/*
 * Serializable function name with JSON-object arguments; absent arguments default to an empty
 * object.
 */
package com.dortanex.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class OllamaToolFunction(
    val name: String? = null,
    val arguments: JsonObject = JsonObject(emptyMap())
)
