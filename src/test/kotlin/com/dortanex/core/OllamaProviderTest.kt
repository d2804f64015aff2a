/*
 * Tests OllamaProvider's tool loop. The first chat reply asks for a tool, and the provider runs it
 * through the registry. It then sends the history back with the tool result and streams the
 * content tokens of the second, newline-delimited JSON reply. Both requests go to the chat
 * endpoint and carry the model name and tool declarations.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Ktor's content negotiation reads android.os.Build, present (android-all) on the test class path.
@RunWith(RobolectricTestRunner::class)
class OllamaProviderTest {

    /**
     * Fake tool that records each arguments string it receives and always answers the same weather
     * text.
     */
    private class Weather : LlmTool {
        val calls = mutableListOf<String>()
        /**
         * An empty parameter schema is enough here; the request is only checked for the tool's
         * name.
         */
        override val spec = LlmToolSpec("meteo", "Météo d'une ville", JsonObject(emptyMap()))
        override suspend fun execute(argumentsJson: String): String {
            calls += argumentsJson
            return "Paris : 21 °C, soleil"
        }
    }

    @Test
    fun runsTheRequestedToolThenStreamsTheFinalAnswer() = runBlocking {
        val bodies = mutableListOf<JsonObject>()
        // bodies.size tells which round trip is being served: the first reply is a tool call, any
        // later one is the streamed answer.
        val engine = MockEngine { request ->
            assertEquals("http://host:11434/api/chat", request.url.toString())
            bodies += LlmJson.instance.parseToJsonElement(request.body.toByteArray().decodeToString()).jsonObject
            // done is true on the tool-call line, so the first response ends after a single line.
            val ndjson = if (bodies.size == 1) {
                """{"message":{"role":"assistant","content":"","tool_calls":[{"function":{"name":"meteo","arguments":{"ville":"Paris"}}}]},"done":true}"""
            } else {
                """
                {"message":{"role":"assistant","content":"Il fait "},"done":false}
                {"message":{"role":"assistant","content":"beau."},"done":false}
                {"message":{"role":"assistant","content":""},"done":true}
                """.trimIndent()
            }
            // ByteReadChannel lets the provider read the body line by line, as it would a live
            // stream.
            respond(ByteReadChannel(ndjson), HttpStatusCode.OK)
        }
        val weather = Weather()
        val registry = LlmToolRegistry(listOf(weather))
        // The base URL ends with a slash, yet the asserted request URL has no doubled slash before
        // api/chat.
        val provider = OllamaProvider(
            LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://host:11434/", "qwen"),
            HttpClient(engine) { configureLlmClient() },
            toolRegistry = registry,
        )

        val tokens = provider.streamResponse(
            LlmRequest("", listOf(ConversationMessage(MessageRole.USER, "Quel temps à Paris ?"))),
        ).toList()

        // The last line's empty content yields no token.
        assertEquals(listOf("Il fait ", "beau."), tokens)
        // Ollama sends arguments as a JSON object; the tool receives it serialised back to a
        // string.
        assertEquals(listOf("""{"ville":"Paris"}"""), weather.calls)
        assertEquals(2, bodies.size)
        assertEquals("qwen", bodies[0]["model"]!!.jsonPrimitive.content)
        assertEquals("meteo", bodies[0]["tools"]!!.jsonArray[0].jsonObject["function"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        val followUp = bodies[1]["messages"]!!.jsonArray.map { it.jsonObject }
        // The follow-up replays the user message, the assistant's tool call and the tool result,
        // which is identified by tool_name rather than an id.
        assertEquals(listOf("user", "assistant", "tool"), followUp.map { it["role"]!!.jsonPrimitive.content })
        assertEquals("meteo", followUp[1]["tool_calls"]!!.jsonArray[0].jsonObject["function"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        assertEquals("meteo", followUp[2]["tool_name"]!!.jsonPrimitive.content)
        assertEquals("Paris : 21 °C, soleil", followUp[2]["content"]!!.jsonPrimitive.content)
    }
}
