/*
 * Tests OpenAiCompatibleProvider against mocked server-sent events. Tool-call fragments spread
 * across deltas are joined by index and the tool runs. A second request then carries the call id
 * and result, and its answer tokens are streamed. Another test checks that an error status becomes
 * an LlmException holding both the HTTP status and the server's error message.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Ktor's content negotiation reads android.os.Build, present (android-all) on the test class path.
@RunWith(RobolectricTestRunner::class)
class OpenAiCompatibleProviderTest {

    /**
     * apiKey must appear as a Bearer Authorization header, and chat/completions is appended to the
     * base URL.
     */
    private val config = LlmRuntimeConfig(LlmProviderType.OPENROUTER, "https://api.test/v1", "m", apiKey = "sk-1")

    private val request = LlmRequest("", listOf(ConversationMessage(MessageRole.USER, "Météo à Paris ?")))

    @Test
    fun accumulatesToolCallDeltasRunsTheToolAndStreamsTheAnswer() = runBlocking {
        val bodies = mutableListOf<JsonObject>()
        // Each request is checked for URL and header, and its body is kept for later assertions.
        val engine = MockEngine { req ->
            assertEquals("https://api.test/v1/chat/completions", req.url.toString())
            assertEquals("Bearer sk-1", req.headers[HttpHeaders.Authorization])
            bodies += LlmJson.instance.parseToJsonElement(req.body.toByteArray().decodeToString()).jsonObject
            // The first reply splits the call across two deltas. Only the first carries id and
            // name, and both carry index 0, so the argument text joins into {"ville":"Paris"}.
            val sse = if (bodies.size == 1) {
                """
                data: {"choices":[{"delta":{"tool_calls":[{"index":0,"id":"call_7","type":"function","function":{"name":"meteo","arguments":"{\"ville\""}}]}}]}

                data: {"choices":[{"delta":{"tool_calls":[{"index":0,"function":{"arguments":":\"Paris\"}"}}]}}]}

                data: [DONE]
                """.trimIndent()
            } else {
                """
                data: {"choices":[{"delta":{"content":"Soleil "}}]}

                data: {"choices":[{"delta":{"content":"à Paris."},"finish_reason":"stop"}]}

                data: [DONE]
                """.trimIndent()
            }
            respond(ByteReadChannel(sse), HttpStatusCode.OK)
        }
        val received = mutableListOf<String>()
        // The tool list is passed straight to the constructor rather than through a registry.
        val weather = object : LlmTool {
            override val spec = LlmToolSpec("meteo", "Météo", JsonObject(emptyMap()))
            override suspend fun execute(argumentsJson: String): String {
                received += argumentsJson
                return "21 °C"
            }
        }
        val provider = OpenAiCompatibleProvider(config, HttpClient(engine) { configureLlmClient() }, listOf(weather))

        // toList drives the whole flow, including the tool call and the second request.
        val tokens = provider.streamResponse(request).toList()

        // Only content deltas become tokens; the tool-call round produces none.
        assertEquals(listOf("Soleil ", "à Paris."), tokens)
        assertEquals(listOf("""{"ville":"Paris"}"""), received)
        assertEquals(true, bodies[0]["stream"]!!.jsonPrimitive.content.toBoolean())
        val messages = bodies[1]["messages"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("user", "assistant", "tool"), messages.map { it["role"]!!.jsonPrimitive.content })
        // The assistant message replays the accumulated call, with its id and the joined argument
        // string.
        val call = messages[1]["tool_calls"]!!.jsonArray.single().jsonObject
        assertEquals("call_7", call["id"]!!.jsonPrimitive.content)
        assertEquals("""{"ville":"Paris"}""", call["function"]!!.jsonObject["arguments"]!!.jsonPrimitive.content)
        // The tool message links back by tool_call_id, matching the id from the first delta.
        assertEquals("call_7", messages[2]["tool_call_id"]!!.jsonPrimitive.content)
        assertEquals("21 °C", messages[2]["content"]!!.jsonPrimitive.content)
    }

    @Test
    fun aFailedStatusSurfacesTheServerMessage() = runBlocking {
        // Every request fails with 429 and a body whose error.message is quota.
        val engine = MockEngine { respond("""{"error":{"message":"quota"}}""", HttpStatusCode.TooManyRequests) }
        val provider = OpenAiCompatibleProvider(config, HttpClient(engine) { configureLlmClient() })
        // The exception surfaces while the flow is collected, hence toList inside the try.
        try {
            provider.streamResponse(request).toList()
            fail("expected LlmException")
        } catch (e: LlmException) {
            // The message joins the status code and description, an em dash, and error.message
            // from the body.
            assertEquals("429 Too Many Requests — quota", e.message)
        }
    }
}
