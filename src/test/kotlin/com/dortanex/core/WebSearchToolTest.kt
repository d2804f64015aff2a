/*
 * Runs WebSearchTool and SearchAccount against a Ktor MockEngine standing in for the search relay.
 * The tests check the JSON body sent, how image and web results are formatted for the model, that
 * an account without a password is refused before any request is made, and how an account check
 * reports either success or the relay's error message.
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Ktor's logger loads android.os.Build, which only initialises in a sandbox.
@RunWith(RobolectricTestRunner::class)
class WebSearchToolTest {

    /**
     * Every mock response is labelled as JSON so that the client decodes it.
     */
    private val json = headersOf("Content-Type", "application/json")

    /** The relay account, set to paid here in the test: endpoint, login and password filled in. */
    private val paid = SearchSettings("https://relay.example/web_search.php", "marie", "secret")

    @Test
    fun imageSearchHandsTheThumbnailsToTheAppAndTheModel() = runBlocking {
        // Collects each request body so the test can inspect the JSON the tool actually sent.
        val sent = mutableListOf<String>()
        val engine = MockEngine { request ->
            sent += request.body.toByteArray().decodeToString()
            // There are three results: one complete with original and dimensions, one with no
            // image, and one with an empty title but a thumbnail.
            respond(
                """{"results":[
                    {"titre":"Mont Fuji à l'aube","url":"https://photos.example/fuji","image":"https://img.example/fuji-s.jpg","original":"https://img.example/fuji.jpg","largeur":1600,"hauteur":900},
                    {"titre":"Sans vignette","url":"https://photos.example/rien"},
                    {"titre":"","url":"https://photos.example/lac","image":"https://img.example/lac-s.jpg"}
                ]}""",
                HttpStatusCode.OK, json,
            )
        }
        val images = mutableListOf<Pair<String, List<WebImageResult>>>()
        // onImages receives the query together with the image results, so the app can show
        // thumbnails apart from the text answer.
        val tool = WebSearchTool(HttpClient(engine), paid, onImages = { q, r -> images += q to r })

        // The type is given as "Images" in mixed case, and the request body below carries it in
        // lowercase.
        val answer = tool.execute("""{"requete":"mont Fuji","type":"Images"}""")

        val body = LlmJson.instance.parseToJsonElement(sent.single()).jsonObject
        assertEquals("\"images\"", body["type"].toString())
        assertEquals("\"mont Fuji\"", body["q"].toString())
        // The result without an image is dropped, so only two images remain; a missing original
        // becomes null and missing dimensions become 0.
        assertEquals(
            listOf(
                "mont Fuji" to listOf(
                    WebImageResult("Mont Fuji à l'aube", "https://photos.example/fuji", "https://img.example/fuji-s.jpg", "https://img.example/fuji.jpg", 1600, 900),
                    WebImageResult("", "https://photos.example/lac", "https://img.example/lac-s.jpg", null, 0, 0),
                ),
            ),
            images,
        )
        assertTrue(answer, answer.startsWith("Voici 2 images trouvées pour « mont Fuji »."))
        // Each image is written as a Markdown image of its thumbnail, and an empty title is shown
        // as "(sans titre)".
        assertTrue(answer, answer.endsWith("![Mont Fuji à l'aube](https://img.example/fuji-s.jpg)\n![(sans titre)](https://img.example/lac-s.jpg)\n"))
    }

    @Test
    fun webResultsAreNumberedWithTheirSources() = runBlocking {
        // The second result has no extract and no date, so the output shows how absent fields are
        // left out.
        val engine = MockEngine {
            respond(
                """{"results":[{"titre":"Piscine du Rhône","url":"https://piscine.example","extrait":"Ouverte de 10 h à 20 h.","date":"2026-03-01"},{"titre":"Horaires","url":"https://ville.example"}]}""",
                HttpStatusCode.OK, json,
            )
        }
        // The query is sent under the key "q" instead of "requete", which the tool also accepts.
        val answer = WebSearchTool(HttpClient(engine), paid).execute("""{"q":"horaires piscine"}""")

        // Results are numbered from 1, a date is added in parentheses after the title, the extract
        // goes on its own line, a Source line follows, and results are separated by a blank line.
        assertEquals(
            "1. Piscine du Rhône (2026-03-01)\nOuverte de 10 h à 20 h.\nSource : https://piscine.example\n\n" +
                "2. Horaires\nSource : https://ville.example",
            answer,
        )
    }

    @Test
    fun anUnpaidAccountIsRefusedWithoutCallingTheRelay() = runBlocking {
        var requests = 0
        // Counts requests so the test can show that none reached the engine.
        val engine = MockEngine { requests++; respond("{}", HttpStatusCode.OK, json) }
        // A login with an empty password is treated as an unpaid account.
        val tool = WebSearchTool(HttpClient(engine), SearchSettings(login = "marie", password = ""))

        val answer = tool.execute("""{"requete":"prix du gazole"}""")

        assertEquals(0, requests)
        assertTrue(answer, answer.startsWith("La recherche web passe par les serveurs de Orbite Services, une fonctionnalité réservée aux abonnés."))
    }

    @Test
    fun accountCheckReportsThePaidPeriodOrTheRelayRefusal() = runBlocking {
        // The mock accepts only a body whose "passe" field equals "secret", and answers anything
        // else with 403 and an error message.
        val engine = MockEngine { request ->
            val body = request.body.toByteArray().decodeToString()
            if ("\"passe\":\"secret\"" in body) respond("""{"expire":"2026-12-31","compte":"Marie D."}""", HttpStatusCode.OK, json)
            else respond("""{"error":"Mot de passe incorrect."}""", HttpStatusCode.Forbidden, json)
        }
        val client = HttpClient(engine)

        // On success, verify builds a sentence from the account name and expiry date in the
        // relay's reply.
        assertEquals("Compte « Marie D. » valide, payant jusqu'au 2026-12-31.", SearchAccount.verify(client, paid))
        // On refusal, the relay's error text is returned exactly as received.
        assertEquals("Mot de passe incorrect.", SearchAccount.verify(client, paid.copy(password = "faux")))
    }
}
