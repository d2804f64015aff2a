/*
 * Checks that SortiesTool turns the model's French arguments into one search_public_events call on
 * the cloud test server, and that it wraps the server's text in a header and spoken-reply
 * instructions.
 */
package com.dortanex.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Ktor's logger loads android.os.Build, which only initialises in a sandbox.
@RunWith(RobolectricTestRunner::class)
class SortiesToolTest {

    @Test
    fun searchesPublicEventsOfACityThroughTheCloudAccount() = runBlocking {
        val server = CloudMcpTestServer { _, _ -> "1. Concert au parc — samedi 20 h — gratuit (OpenAgenda)" }
        // The position lambda throws, so the test also proves that no location lookup happens once
        // a city is given.
        val tool = SortiesTool(server.client::searchPublicEvents, position = { error("a city is given") })

        // The city has spaces around it and the radius is the string "15", so the request shows
        // both being normalised.
        val answer = tool.execute("""{"ville":" Lyon ","quand":"weekend","gratuit":true,"rayon_km":"15"}""")

        val (name, arguments) = server.calls.single()
        assertEquals("search_public_events", name)
        // The city is trimmed, the radius is sent as the number 15.0, and ideas=true and limit=10
        // are added although the input has neither.
        assertEquals(
            """{"city":"Lyon","when":"weekend","free_only":true,"radius_km":15.0,"ideas":true,"limit":10}""",
            arguments.toString(),
        )
        // The server's lines come right after the "SORTIES (city) :" header, followed by the fixed
        // instructions for reading the result aloud.
        assertEquals(
            "SORTIES (Lyon) :\n1. Concert au parc — samedi 20 h — gratuit (OpenAgenda)\n" +
                "Présente quelques idées à voix haute (titre, quand, où, prix) et cite la source. " +
                "Pas d'URL lues à voix haute. Si la réponse contient search_url (ville non couverte) : " +
                "ouvre-la avec page_web action=ouvrir, attendre puis action=lire.",
            answer,
        )
    }
}
