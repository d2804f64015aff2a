/*
 * Drives whole typed turns through DortanexRuntime against a real loopback HTTP server built by
 * serve, which records each request body and streams its reply one line at a time. Each test saves
 * a provider config that points at that server, submits text, then polls with awaitUntil. Between
 * checks, awaitUntil drains the Robolectric main looper so that results posted to the main thread
 * are applied. setUp builds a fresh runtime for each test once the fake key store is installed,
 * and tearDown stops whichever server the test started.
 */
package com.dortanex.android

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dortanex.core.DialogueState
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.stubs.FakeAndroidKeyStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A typed turn through the runtime, as the main screen starts it, against a local HTTP server. */
@RunWith(RobolectricTestRunner::class)
class DialogueRuntimeTest {
    private var server: HttpServer? = null
    /**
     * Handler threads write to this list while the test thread reads it, hence a copy-on-write
     * list; it keeps every request body of the test in arrival order.
     */
    private val bodies = CopyOnWriteArrayList<String>()
    private lateinit var runtime: DortanexRuntime

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        runtime = DortanexRuntime(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        // The server is null when the test started none, as in the probe test.
        server?.stop(0)
    }

    /** Serves [path]; [answer] gives the lines of the reply to the n-th request (0-based) and its body. */
    private fun serve(path: String, delayMs: Long = 0, answer: (Int, String) -> List<String>): String {
        // Port 0 lets the system choose a free port, and the returned URL reads the actual port
        // back.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext(path) { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // The body is appended before the reply is built, so bodies.size - 1 is this request's
            // index: 0 for the first call, 1 for the second.
            bodies += body
            // A response length of 0 sends the body chunked, with no length known in advance, so
            // lines can be streamed one by one.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { out ->
                for (line in answer(bodies.size - 1, body)) {
                    out.write((line + "\n").toByteArray())
                    // Flushing each line and then sleeping delayMs makes the client receive the
                    // reply in spaced pieces rather than all at once.
                    out.flush()
                    Thread.sleep(delayMs)
                }
            }
        }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    private fun awaitUntil(condition: () -> Boolean) {
        // The loop runs up to 1000 rounds with a 10 ms sleep each, about ten seconds plus looper
        // work, before failing with the runtime's status.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not reached; status=${runtime.status}")
    }

    /**
     * text is pasted into the JSON unescaped, so it must contain no quote or backslash.
     */
    private fun ollamaChunk(text: String, done: Boolean = false) =
        """{"message":{"role":"assistant","content":"$text"},"done":$done}"""

    @Test
    fun typedTurnWithOllamaStreamsTheAnswerAndRecordsTheTurn() {
        // The reply is three streamed chunks: "Bonjour " and "à vous." join to "Bonjour à vous.",
        // and the empty chunk with done true ends the stream.
        val base = serve("/api/chat") { _, _ -> listOf(ollamaChunk("Bonjour "), ollamaChunk("à vous."), ollamaChunk("", true)) }
        runtime.saveLlmConfig(LlmRuntimeConfig(LlmProviderType.OLLAMA, base, "qwen"))
        runtime.submitText("Salut")
        awaitUntil { runtime.status.state == DialogueState.LISTENING }
        assertEquals("Bonjour à vous.", runtime.status.response)
        // single() also checks that the turn made exactly one request.
        assertTrue(bodies.single().contains("\"Salut\"") && bodies.single().contains("\"model\":\"qwen\""))
        awaitUntil { runtime.turnRecords.size == 1 }
        assertEquals("Salut", runtime.turnRecords.single().question)

        runtime.submitText("Encore")
        // Waiting on the transcript as well keeps the LISTENING state left over from the first
        // turn from satisfying the check.
        awaitUntil { runtime.status.state == DialogueState.LISTENING && runtime.status.transcript == "Encore" }
        assertEquals(listOf("Salut", "Bonjour à vous."), runtime.conversation)
    }

    @Test
    fun openAiCompatibleTurnRunsTheToolTheModelAsksForAndAnswersFromItsResult() {
        // The first request gets a tool call with id c1 and finish reason tool_calls; the
        // follow-up request must carry the tool's result, which the reply then quotes.
        val base = serve("/v1/chat/completions") { call, body ->
            if (call == 0) {
                listOf(
                    """data: {"choices":[{"index":0,"delta":{"tool_calls":[{"index":0,"id":"c1","type":"function","function":{"name":"lister_fichiers_projet","arguments":"{}"}}]},"finish_reason":null}]}""",
                    """data: {"choices":[{"index":0,"delta":{},"finish_reason":"tool_calls"}]}""",
                    "data: [DONE]",
                )
            } else {
                // The answer quotes the tool's result that the request carries.
                val result = Regex(""""role":"tool","content":"([^"]*)"""").find(body)?.groupValues?.get(1) ?: "rien"
                // The capture stops at the first quote inside the tool content; with no tool
                // message in the request the reply says "rien" and the final assertion fails.
                listOf(
                    """data: {"choices":[{"index":0,"delta":{"content":"Outil : $result"},"finish_reason":null}]}""",
                    """data: {"choices":[{"index":0,"delta":{},"finish_reason":"stop"}]}""",
                    "data: [DONE]",
                )
            }
        }
        // The base URL ends in /v1, and the server answers only /v1/chat/completions, so the
        // client must append /chat/completions to it.
        runtime.saveLlmConfig(LlmRuntimeConfig(LlmProviderType.OPENROUTER, "$base/v1", "m", apiKey = "k"))
        runtime.submitText("Quels fichiers ?")
        awaitUntil { runtime.status.state == DialogueState.LISTENING }
        assertEquals(2, bodies.size)
        assertTrue(bodies[1].contains("\"tool_call_id\":\"c1\""))
        // This shows that the listing tool's text reached the second request and came back as the
        // answer.
        assertEquals("Outil : Aucun fichier dans le projet.", runtime.status.response)
    }

    @Test
    fun interruptStopsTheAnswerAndKeepsWhatWasStreamed() {
        // The ten words arrive 300 ms apart, so the whole answer takes about three seconds, which
        // leaves time to interrupt after the first one.
        val base = serve("/api/chat", delayMs = 300) { _, _ -> (1..10).map { ollamaChunk("mot$it ") } + ollamaChunk("", true) }
        runtime.saveLlmConfig(LlmRuntimeConfig(LlmProviderType.OLLAMA, base, "qwen"))
        runtime.submitText("Raconte")
        awaitUntil { runtime.status.response.isNotEmpty() }
        runtime.interruptResponse()
        awaitUntil { runtime.status.state == DialogueState.LISTENING }
        val kept = runtime.status.response
        // 700 ms spans more than two further chunk intervals; if the stream still fed the
        // response, the second read would differ from kept.
        Thread.sleep(700)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(kept, kept.startsWith("mot1 ") && !kept.contains("mot10"))
        assertEquals(kept, runtime.status.response)
    }

    @Test
    fun probeOnAWrongBaseUrlFails() {
        // No server is started for this test, and the probe must end in Failure.
        runtime.probe(LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://127.0.0.1:9", "qwen"))
        awaitUntil { runtime.probeState is ProbeState.Failure }
    }
}
