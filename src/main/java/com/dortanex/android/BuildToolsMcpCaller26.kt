package com.dortanex.android

import com.dortanex.core.CloudFilesClient
import kotlinx.serialization.json.JsonObject

internal class BuildToolsSecondMcpCaller(private val client: CloudFilesClient) {
	/**
	 * Forwards the name and arguments unchanged, exactly like BuildToolsMcpCaller.
	 */
	suspend operator fun invoke(name: String, arguments: JsonObject): String = client.callMcpTool(name, arguments)
}
