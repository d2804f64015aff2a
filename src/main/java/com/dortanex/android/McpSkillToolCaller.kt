/*
 * Invokes an MCP tool through the cloud client with the given name and arguments, returning its
 * string result.
 */
package com.dortanex.android

import com.dortanex.core.CloudFilesClient
import kotlinx.serialization.json.JsonObject

internal class McpSkillToolCaller(private val client: CloudFilesClient) {
	suspend operator fun invoke(name: String, arguments: JsonObject): String = client.callMcpTool(name, arguments)
}
