/*
 * Tests LocalLlmProvider against a scripted LocalLlmEngine that replays canned result JSON and
 * records the messages and tool JSON it receives. In the first test the engine asks for a tool
 * call, the provider runs the tool, sends the result back, and then streams the text of the final
 * answer. The test checks the streamed tokens, the chat-format messages of the second call and one
 * stats record per generate call. In the second test the engine reports a context overflow; the
 * provider drops the oldest exchange and retries, and when there is nothing left to drop the
 * failure reaches the caller as an LlmException.
 */
package com.dortanex.core

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class LocalLlmProviderTest {

    /** Answers each generate() with the next scripted (tokens, result JSON), keeping the messages it got. */
    private class ScriptedEngine(vararg replies: Pair<List<String>, String>) : LocalLlmEngine {
        /**
         * removeFirst throws when generate is called more times than there are replies, so the
         * script length caps the expected engine calls.
         */
        private val script = ArrayDeque(replies.toList())
        val seen = mutableListOf<List<JsonObject>>()
        val tools = mutableListOf<String>()
        override suspend fun generate(
            messagesJson: String,
            toolsJson: String,
            options: LocalGenerationOptions,
            onText: (String) -> Boolean,
        ): String {
            // One entry per generate call, so seen[1] is the history sent on the second call.
            seen += LlmJson.instance.parseToJsonElement(messagesJson).jsonArray.map { it.jsonObject }
            tools += toolsJson
            val (tokens, result) = script.removeFirst()
            // Tokens are pushed through onText before the result JSON is returned, in the way a
            // streaming engine would deliver them.
            tokens.forEach { onText(it) }
            return result
        }
        override fun cancel() = Unit
    }

    private val config = LlmRuntimeConfig(LlmProviderType.LOCAL, "", "local-1b")

    private fun roles(messages: List<JsonObject>) = messages.map { it["role"]!!.jsonPrimitive.content }

    @Test
    fun runsAToolRoundThenStreamsTheAnswerAndReportsStats() = runBlocking {
        val engine = ScriptedEngine(
            emptyList<String>() to """{"ok":true,"message":{"role":"assistant","tool_calls":[{"id":"c1","function":{"name":"meteo","arguments":"{\"ville\":\"Lyon\"}"}}]},"prompt_tokens":120,"cached_tokens":20,"output_tokens":9,"prompt_ms":300.0,"generation_ms":90.0}""",
            listOf("Il pleut", " à Lyon.") to """{"ok":true,"message":{"role":"assistant","content":"Il pleut à Lyon."},"prompt_tokens":150,"output_tokens":6,"generation_ms":60.0}""",
        )
        val args = mutableListOf<String>()
        val weather = object : LlmTool {
            override val spec = LlmToolSpec("meteo", "Météo", JsonObject(emptyMap()))
            override suspend fun execute(argumentsJson: String): String = "pluie".also { args += argumentsJson }
        }
        val stats = mutableListOf<LocalTurnStats>()
        val provider = LocalLlmProvider(config, engine, listOf(weather), onStats = { stats += it })

        val tokens = provider.streamResponse(
            LlmRequest("", listOf(ConversationMessage(MessageRole.SYSTEM, "sys"), ConversationMessage(MessageRole.USER, "Météo ?"))),
        ).toList()

        assertEquals(listOf("Il pleut", " à Lyon."), tokens)
        assertEquals(listOf("""{"ville":"Lyon"}"""), args)
        // The tools JSON sent to the engine is an array whose entries hold a function object
        // naming the tool.
        assertEquals("meteo", LlmJson.instance.parseToJsonElement(engine.tools[0]).jsonArray[0].jsonObject["function"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        val second = engine.seen[1]
        // The second call replays the assistant tool call and the tool result after the original
        // system and user messages.
        assertEquals(listOf("system", "user", "assistant", "tool"), roles(second))
        assertEquals("function", second[2]["tool_calls"]!!.jsonArray[0].jsonObject["type"]!!.jsonPrimitive.content)
        assertEquals("c1", second[3]["tool_call_id"]!!.jsonPrimitive.content)
        assertEquals("pluie", second[3]["content"]!!.jsonPrimitive.content)
        // Stats from the first reply: prompt 120, cached 20, output 9, with 300.0 and 90.0 ms
        // becoming 300 and 90.
        assertEquals(LocalTurnStats(120, 20, 9, 300, 90), stats[0])
        // The second reply has no cached_tokens or prompt_ms, yet it still produces a second stats
        // record.
        assertEquals(2, stats.size)
    }

    @Test
    fun contextOverflowDropsTheOldestExchangeAndRetries() = runBlocking {
        val overflow = emptyList<String>() to """{"ok":false,"error":"CONTEXT_OVERFLOW"}"""
        // The third reply, an overflow, is used by the second streamResponse call further down.
        val engine = ScriptedEngine(overflow, listOf("Oui.") to """{"ok":true,"message":{"role":"assistant","content":"Oui."}}""", overflow)
        val provider = LocalLlmProvider(config, engine)
        val history = listOf(
            ConversationMessage(MessageRole.SYSTEM, "sys"),
            ConversationMessage(MessageRole.USER, "ancienne question"),
            ConversationMessage(MessageRole.ASSISTANT, "ancienne réponse"),
            ConversationMessage(MessageRole.USER, "nouvelle question"),
        )

        assertEquals(listOf("Oui."), provider.streamResponse(LlmRequest("", history)).toList())
        // After the first overflow the old user/assistant pair is removed, so the retry sends only
        // system and the newest question.
        assertEquals(listOf("system", "user"), roles(engine.seen[1]))
        assertEquals("nouvelle question", engine.seen[1][1]["content"]!!.jsonPrimitive.content)

        // Nothing left to drop: the overflow reaches the caller.
        try {
            // Only the system message and the question are left, so this overflow has nothing to
            // drop.
            provider.streamResponse(LlmRequest("", listOf(history[0], history[3]))).toList()
            fail("expected LlmException")
        } catch (e: LlmException) {
            assertEquals("La demande est trop longue pour l'IA locale. Commence une nouvelle discussion.", e.message)
        }
    }
}
