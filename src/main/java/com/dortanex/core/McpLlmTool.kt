/*
 * Exposes a remote MCP tool as an LlmTool. When the tool's schema declares an "application"
 * property, that property is hidden from the advertised parameters and filled in at call time from
 * the application supplier, overriding anything the model sent. execute parses the JSON, injects
 * the application, passes the result through transformArguments and then through call under the
 * tool's name. Bad input and an unset application come back as message strings instead of
 * exceptions.
 */
package com.dortanex.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Adapte un outil distant MCP au contrat LlmTool. */
class McpLlmTool(
    private val definition: McpToolDefinition,
    private val application: () -> String?,
    private val call: suspend (String, JsonObject) -> String,
    private val transformArguments: suspend (String, JsonObject) -> JsonObject = { _, arguments -> arguments },
) : LlmTool {
    // Worked out once, and only from the top-level properties object, not from required.
    private val requiresApplication = definition.inputSchema["properties"]?.jsonObject?.containsKey("application") == true

    override val spec = LlmToolSpec(
        name = definition.name,
        description = definition.description.take(MAX_DESCRIPTION_CHARACTERS),
        parameters = if (requiresApplication) withoutApplication(definition.inputSchema) else definition.inputSchema,
    )

    override suspend fun execute(argumentsJson: String): String {
        // Malformed JSON and non-object JSON such as "[1]" both end up here, because jsonObject
        // throws on a non-object.
        val parsed = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }.getOrElse {
            return "Arguments invalides pour l'outil MCP ${definition.name}."
        }
        val arguments = if (!requiresApplication) parsed else {
            val appName = application()?.trim()
            // A null or blank setting stops execution before any remote call.
            if (appName.isNullOrEmpty()) return "Choisis d'abord l'application cloud dans les Réglages."
            buildJsonObject {
                // The model's own application value is dropped and the setting is written last.
                parsed.forEach { (key, value) -> if (key != "application") put(key, value) }
                put("application", appName)
            }
        }
        // The transform sees the final arguments, including the injected application.
        return call(definition.name, transformArguments(definition.name, arguments))
    }

    companion object {
        private const val MAX_DESCRIPTION_CHARACTERS = 900

        /**
         * Copies the schema keys in order, leaving application out of properties and out of
         * required; a required value that is not an array becomes an empty array.
         */
        private fun withoutApplication(schema: JsonObject): JsonObject = buildJsonObject {
            schema.forEach { (key, value) ->
                when (key) {
                    "properties" -> putJsonObject(key) {
                        // requiresApplication already proved that properties is an object, so this
                        // conversion holds.
                        value.jsonObject.forEach { (propertyName, propertyValue) ->
                            if (propertyName != "application") put(propertyName, propertyValue)
                        }
                    }
                    "required" -> putJsonArray(key) {
                        (value as? JsonArray).orEmpty().forEach { entry ->
                            if (entry.jsonPrimitive.contentOrNull != "application") add(entry)
                        }
                    }
                    else -> put(key, value)
                }
            }
        }
    }
}
