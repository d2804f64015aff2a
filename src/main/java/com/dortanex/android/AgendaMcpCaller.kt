package com.dortanex.android

import com.dortanex.core.CloudFilesClient
import kotlinx.serialization.json.JsonObject

internal class AgendaMcpCaller(private val client: CloudFilesClient) {
	/**
	 * Forwards the name and arguments unchanged, exactly like CloudDataMcpCaller.
	 */
	suspend operator fun invoke(name: String, arguments: JsonObject): String = client.callMcpTool(name, arguments)
}
