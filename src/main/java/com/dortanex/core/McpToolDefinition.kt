package com.dortanex.core

import kotlinx.serialization.json.JsonObject

/** Descripteur d'outil MCP. */
data class McpToolDefinition(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
)
