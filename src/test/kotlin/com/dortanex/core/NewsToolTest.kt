/*
 * Tests NewsTool. It posts the configured source URLs, a mode and the credentials to a search
 * relay. It keeps the returned articles that have a link and passes them to onResults. Its answer
 * is a numbered French summary prompt built from those articles.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Ktor's logger loads android.os.Build, which only initialises in a sandbox.
@RunWith(RobolectricTestRunner::class)
class NewsToolTest {

    @Test
    fun frontPageOfTheChosenSourcesThroughThePaidRelay() = runBlocking {
        // Captures each request body so the JSON sent to the relay can be inspected after execute.
        val sent = mutableListOf<String>()
        // The relay replies with three results; the one lacking a url is expected to be dropped.
        val engine = MockEngine { request ->
            assertEquals("https://relay.example/web_search.php", request.url.toString())
            sent += request.body.toByteArray().decodeToString()
            respond(
                """{"results":[
                    {"titre":"Le budget voté","url":"https://journal.example/budget","extrait":"Après trois jours de débat.","date":"2026-03-10","source":"Le Journal"},
                    {"titre":"Sans lien","source":"Radio"},
                    {"titre":"Grève levée","url":"https://radio.example/greve","date":"2026-03-09","source":"Radio"}
                ]}""",
                HttpStatusCode.OK, headersOf("Content-Type", "application/json"),
            )
        }
        val received = mutableListOf<Pair<String, List<NewsArticle>>>()
        // sourceUrls is a lambda read when the tool runs; the settings carry the relay URL, login
        // and password.
        val tool = NewsTool(
            HttpClient(engine),
            SearchSettings("https://relay.example/web_search.php", "marie", "secret"),
            sourceUrls = { listOf("https://journal.example/rss", "https://radio.example/rss") },
            onResults = { q, a -> received += q to a },
        )

        // Empty arguments give no query, so the front page of each configured source is requested.
        val answer = tool.execute("{}")

        val body = LlmJson.instance.parseToJsonElement(sent.single()).jsonObject
        // The sources are sent in the order the lambda returns them.
        assertEquals("""["https://journal.example/rss","https://radio.example/rss"]""", body["sources"].toString())
        assertEquals("\"actus\"", body["mode"].toString())
        assertEquals("\"marie\"", body["login"].toString())
        // With no query, the callback receives an empty string.
        assertEquals("", received.single().first)
        assertEquals(listOf("Le budget voté", "Grève levée"), received.single().second.map { it.titre })
        // Each item reads "n. [source] title (date)", then the link, then the extract only when
        // one exists, as the second item shows; a closing instruction follows the list.
        assertEquals(
            "Actualités récentes des sources de l'utilisateur :\n" +
                "1. [Le Journal] Le budget voté (2026-03-10)\nhttps://journal.example/budget\nAprès trois jours de débat.\n" +
                "2. [Radio] Grève levée (2026-03-09)\nhttps://radio.example/greve\n" +
                "Présente ces actualités brièvement en français, source par source.",
            answer,
        )
    }
}
