/*
 * Serves a fixed HTML page through a Ktor MockEngine and checks the text WebPageTool builds from
 * it: the trimmed title, the URL, the readable body text, and a numbered list of form controls and
 * loose controls, with the mock also asserting the User-Agent header sent.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Ktor's logger loads android.os.Build, which only initialises in a sandbox.
@RunWith(RobolectricTestRunner::class)
class WebPageToolTest {

    @Test
    fun readsTitleCleanTextAndInteractiveElements() = runBlocking {
        // The page mixes content with noise (a script in the head, a nav menu) and adds a form
        // with a label bound by for/id, plus a select that sits outside any form.
        val html = """
            <html><head><title> Recette du clafoutis </title><script>var x = 1;</script></head>
            <body>
              <nav><ul><li>Accueil</li></ul></nav>
              <article>
                <h1>Clafoutis aux cerises</h1>
                <p>Préchauffer le four à <b>180 °C</b>.</p>
                <ul><li>500 g de cerises</li></ul>
              </article>
              <form action="/recherche"><label for="q">Chercher</label><input id="q" name="q"><button type="submit">OK</button></form>
              <select name="tri"><option>Pertinence</option><option>Date</option></select>
            </body></html>
        """.trimIndent()
        // Each request must carry the tool's browser User-Agent; a different header fails the test
        // from inside the engine.
        val engine = MockEngine { request ->
            assertEquals(WebPageTool.BROWSER_USER_AGENT, request.headers[HttpHeaders.UserAgent])
            respond(html, HttpStatusCode.OK, headersOf("Content-Type", "text/html; charset=utf-8"))
        }

        val answer = WebPageTool(HttpClient(engine)).execute("""{"url":"https://cuisine.example/clafoutis"}""")

        // The script and nav text are missing, inline bold is merged into its paragraph, and
        // blocks are separated by blank lines. Controls are numbered across groups (1–2 in the
        // form, 3 in the loose group), the input takes its label from the matching for attribute,
        // and the select shows its first option as an example.
        assertEquals(
            "Titre : Recette du clafoutis\n" +
                "URL : https://cuisine.example/clafoutis\n" +
                "Clafoutis aux cerises\n\nPréchauffer le four à 180 °C.\n\n500 g de cerises\n" +
                "Éléments interactifs de la page :\n" +
                "Formulaire (action=/recherche) :\n" +
                "1. input (input), nom=q, libellé=\"Chercher\"\n" +
                "2. button (submit), texte=\"OK\"\n" +
                "Éléments isolés :\n" +
                "3. select (liste déroulante), nom=tri, options ex. \"Pertinence\"",
            answer,
        )
    }
}
