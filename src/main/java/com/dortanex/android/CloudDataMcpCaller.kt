/*
 * Passes an MCP tool name and JSON arguments straight to the cloud client, returning its string
 * reply.
 */
package com.dortanex.android

import com.dortanex.core.CloudFilesClient
import kotlinx.serialization.json.JsonObject

internal class CloudDataMcpCaller(private val client: CloudFilesClient) {
	suspend operator fun invoke(name: String, arguments: JsonObject): String = client.callMcpTool(name, arguments)
}
