/*
 * Runs MusicTool against a Ktor MockEngine that plays the radio-browser API: it asserts the host,
 * the genre tag and the vote ordering, then returns four stations. The test checks that the
 * dictated genre is normalised, that only usable stations reach onPlay, and that the reply names
 * the first station kept.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Ktor's logger loads android.os.Build, which only initialises in a sandbox.
@RunWith(RobolectricTestRunner::class)
class MusicToolTest {

    @Test
    fun playsTheMostVotedHttpsStationsOfTheDictatedGenre() = runBlocking {
        val engine = MockEngine { request ->
            assertEquals("de1.api.radio-browser.info", request.url.host)
            // The dictated " Jazz " arrives here as "jazz", so the genre is trimmed and
            // lower-cased before the request.
            assertEquals("jazz", request.url.parameters["tagList"])
            assertEquals("votes", request.url.parameters["order"])
            respond(
                """[
                    {"name":"Old Jazz","url_resolved":"http://old.example/stream","votes":900},
                    {"name":"  ","url_resolved":"https://blank.example/stream","votes":800},
                    {"name":" Jazz Radio ","url_resolved":"https://jazz.example/live","votes":700},
                    {"name":"Swing FM","url_resolved":"https://swing.example/live","votes":600}
                ]""",
                HttpStatusCode.OK, headersOf("Content-Type", "application/json"),
            )
        }
        val played = mutableListOf<Pair<String, List<MusicStation>>>()
        val tool = MusicTool(
            HttpClient(engine),
            checkedGenres = { listOf("pop", "rock") },
            onPlay = { genre, stations -> played += genre to stations },
            onStop = {},
        )

        val answer = tool.execute("""{"genre":" Jazz ","action":"jouer"}""")

        // onPlay gets the genre together with the kept stations, in the same order, each one
        // tagged with that genre.
        assertEquals(
            listOf(
                "jazz" to listOf(
                    MusicStation("Jazz Radio", "https://jazz.example/live", "jazz"),
                    MusicStation("Swing FM", "https://swing.example/live", "jazz"),
                ),
            ),
            played,
        )
        // The reply names the first kept station and asks the model to announce it with the genre.
        assertEquals(
            "Webradio lancée : « Jazz Radio » (genre jazz). " +
                "Annonce brièvement le nom de la station et le genre à l'utilisateur.",
            answer,
        )
    }
}
