/*
 * Checks that conversations persist across runtime instances and that configured news sources
 * reach the news tool. One Ktor MockEngine answers both the model and the search relay. Each
 * runtime() call builds a new DortanexRuntime over the same application files, so a later instance
 * reads what an earlier one saved. llmBodies and relayBodies collect the parsed request bodies of
 * all instances. The mock model replies from the last message: it echoes a tool result, calls the
 * actualites tool for the news question, or answers "Réponse à" followed by the question.
 */
package com.dortanex.android

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dortanex.core.DialogueState
import com.dortanex.core.LlmJson
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.SearchSettings
import com.dortanex.core.configureLlmClient
import com.dortanex.stubs.FakeAndroidKeyStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The conversation history and the news sources through the runtime, the model (Ollama at llm.test) on a mock network. */
@RunWith(RobolectricTestRunner::class)
class HistoryAndNewsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These are copy-on-write lists because requests may be handled off the test thread.
     */
    private val llmBodies = CopyOnWriteArrayList<JsonObject>()
    private val relayBodies = CopyOnWriteArrayList<JsonObject>()

    @Before
    fun keyStore() {
        FakeAndroidKeyStore.install()
    }

    /** The model answers `Réponse à <question>`, or calls `actualites` when asked for news, then quotes its result. */
    private fun runtime(): DortanexRuntime {
        val engine = MockEngine { request ->
            val body = LlmJson.instance.parseToJsonElement(String((request.body as OutgoingContent.ByteArrayContent).bytes())).jsonObject
            if (request.url.host == "relay.test") {
                relayBodies += body
                return@MockEngine respond(
                    """{"results":[{"titre":"Une du jour","url":"https://exemple.test/a1","source":"Mon flux","date":"2026-12-16"}]}""",
                    HttpStatusCode.OK, headersOf("Content-Type", "application/json"),
                )
            }
            llmBodies += body
            val last = body["messages"]!!.jsonArray.last().jsonObject
            val content = last["content"]!!.jsonPrimitive.content
            val message = when {
                // last["content"] is inserted as a JSON element, so it keeps its own quotes and
                // escaping.
                last["role"]!!.jsonPrimitive.content == "tool" -> """{"role":"assistant","content":${last["content"]}}"""
                content == "Les nouvelles ?" ->
                    """{"role":"assistant","content":"","tool_calls":[{"function":{"name":"actualites","arguments":{}}}]}"""
                else -> """{"role":"assistant","content":"Réponse à $content"}"""
            }
            // A single Ollama-style line with done true, ending in a newline, makes up the whole
            // reply.
            respond("""{"message":$message,"done":true}""" + "\n", HttpStatusCode.OK)
        }
        return DortanexRuntime(app, HttpClient(engine) { configureLlmClient() }).apply {
            saveLlmConfig(LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://llm.test", "m"))
        }
    }

    @Test
    fun finishedConversationsAreSavedReopenedRenamedAndDeleted() {
        val runtime = runtime()
        ask(runtime, "Bonjour")
        runtime.newConversation()
        ask(runtime, "Quel temps ?")

        // A new runtime reads them back from the app's files, the latest first.
        val reread = runtime()
        // Each title comes from the conversation's first question, and the most recent
        // conversation comes first.
        assertEquals(listOf("Quel temps ?", "Bonjour"), reread.conversations.map { it.title })
        // last() is the older "Bonjour" conversation.
        val first = reread.conversations.last()
        assertEquals("Réponse à Bonjour", first.turns.single().assistant)

        // Reopened, its turns are on screen and in the next request; the new turn joins it.
        reread.openConversation(first.id)
        assertEquals(listOf("Bonjour", "Réponse à Bonjour"), reread.conversation)
        // Continuing this conversation moves it ahead of "Quel temps ?" in the list checked below.
        ask(reread, "Et demain ?")
        val sent = llmBodies.last()["messages"]!!.jsonArray.map { it.jsonObject["content"]!!.jsonPrimitive.content }
        assertTrue(sent.toString(), sent.containsAll(listOf("Bonjour", "Réponse à Bonjour", "Et demain ?")))
        assertEquals(listOf("Bonjour", "Quel temps ?"), reread.conversations.map { it.title })
        assertEquals(listOf("Bonjour", "Et demain ?"), reread.conversations.first().turns.map { it.user })

        // Leading and trailing spaces are trimmed from the stored title.
        reread.renameConversation(first.id, "  Salutations ")
        // After the reorder, the last entry is the "Quel temps ?" conversation, so only the
        // renamed one remains.
        reread.deleteConversation(reread.conversations.last().id)
        assertEquals(listOf("Salutations"), runtime().conversations.map { it.title })

        // A history file cut short is set aside, not overwritten by the next save.
        val file = File(app.filesDir, "conversations.json")
        // Dropping the last five characters leaves JSON that no longer parses.
        val cut = file.readText().dropLast(5)
        file.writeText(cut)
        ask(runtime(), "Encore ?")
        // The damaged text is kept word for word in a .bad file next to the history.
        assertEquals(cut, File(app.filesDir, "conversations.json.bad").readText())
    }

    @Test
    fun aSourceAddedInTheSettingsReachesTheNewsTool() {
        val runtime = runtime()
        // The search relay is set to relay.test, which the mock engine answers with one article.
        runtime.saveSettings(runtime.llmConfig, SearchSettings("https://relay.test/web_search.php", "marie", "secret"), "")
        runtime.applyNewsSources(listOf("Mon flux" to "https://exemple.test/rss.xml"))

        val answer = ask(runtime, "Les nouvelles ?")

        // The relay request carries only the feed URLs, not their names.
        val sources = relayBodies.single()["sources"]!!.jsonArray.map { it.jsonPrimitive.content }
        assertEquals(listOf("https://exemple.test/rss.xml"), sources)
        // The source name comes back in the relay result and appears in brackets before the title.
        assertTrue(answer, answer.contains("[Mon flux] Une du jour"))
        // The article list fills asynchronously, so the test polls for it rather than reading it
        // at once.
        awaitUntil { runtime.newsArticles.isNotEmpty() }
    }
}
