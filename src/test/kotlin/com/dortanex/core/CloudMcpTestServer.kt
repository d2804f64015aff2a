/*
 * Builds a CloudFilesClient whose HttpClient runs on a Ktor MockEngine, with login marie, no
 * cached token and a token store that keeps nothing. The engine answers the password exchange URL
 * with a pa_test token. Every other request is read as a JSON-RPC body: its tool name and
 * arguments are recorded and passed to answer, and the reply wraps answer's text as one text
 * content item.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * A cloud account answered by MockEngine: the password exchange gives a `pa_` token, and each
 * MCP `tools/call` is answered by [answer] from the tool name and its arguments. Every call is
 * kept in [calls].
 */
internal class CloudMcpTestServer(private val answer: (tool: String, arguments: JsonObject) -> String) {
    /**
     * In call order; tests read the last matching call or all of them.
     */
    val calls = mutableListOf<Pair<String, JsonObject>>()

    val client = CloudFilesClient(
        client = HttpClient(MockEngine { request ->
            val json = headersOf("Content-Type", "application/json")
            // Only this exact URL is the token exchange; any other request must carry params with
            // a name and arguments, or the !! lookups throw.
            if (request.url.toString() == "https://nimbo.example/api_auth.php") {
                return@MockEngine respond("""{"token":"pa_test"}""", HttpStatusCode.OK, json)
            }
            val body = LlmJson.instance.parseToJsonElement(request.body.toByteArray().decodeToString()).jsonObject
            val params = body["params"]!!.jsonObject
            val tool = params["name"]!!.jsonPrimitive.content
            val arguments = params["arguments"]!!.jsonObject
            calls += tool to arguments
            val reply = buildJsonObject {
                put("jsonrpc", "2.0")
                put("id", 1)
                put("result", buildJsonObject {
                    // The result holds a content array with a single text item.
                    putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", answer(tool, arguments)) }) }
                })
            }
            respond(reply.toString(), HttpStatusCode.OK, json)
        }),
        login = { "marie" },
        password = { "secret" },
        cachedToken = { null },
        saveToken = {},
    )
}
