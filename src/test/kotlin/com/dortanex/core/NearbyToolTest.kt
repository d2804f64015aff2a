/*
 * Tests NearbyTool against a mocked geocoding response. The tool sends the trimmed search term and
 * the supplied position, drops the feature without geometry and the one far away, and orders the
 * rest by distance. It reports them through onResults and returns a text answer with geo:
 * navigation links.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: Ktor's logger loads android.os.Build, which only initialises in a sandbox.
@RunWith(RobolectricTestRunner::class)
class NearbyToolTest {

    @Test
    fun nearestPlacesWithinTheRadiusSortedByDistanceWithGeoLinks() = runBlocking {
        // The mock checks the outgoing query, then returns four features: two near the position,
        // one far away and one without geometry.
        val engine = MockEngine { request ->
            assertEquals("photon.komoot.io", request.url.host)
            assertEquals("pharmacie", request.url.parameters["q"])
            assertEquals("45.764", request.url.parameters["lat"])
            respond(
                """{"features":[
                    {"geometry":{"coordinates":[4.85,45.77]},"properties":{"name":"Pharmacie du Parc","county":"Rhône"}},
                    {"geometry":{"coordinates":[5.92,45.57]},"properties":{"name":"Pharmacie de Chambéry"}},
                    {"geometry":{"coordinates":[4.84,45.765]},"properties":{"street":"Rue de la République","city":"Lyon"}},
                    {"properties":{"name":"Sans géométrie"}}
                ]}""",
                HttpStatusCode.OK, headersOf("Content-Type", "application/json"),
            )
        }
        val found = mutableListOf<Pair<String, List<NearbyPlace>>>()
        // position is a lambda, so the tool reads it when it runs; onResults collects each (query,
        // places) pair.
        val tool = NearbyTool(HttpClient(engine), position = { 45.764 to 4.8357 }, onResults = { q, l -> found += q to l })

        val answer = tool.execute("""{"quoi":" pharmacie "}""")

        // single() also checks that onResults fired exactly once.
        val (quoi, lieux) = found.single()
        assertEquals("pharmacie", quoi)
        // The feature with no name is listed under the capitalised query. It comes first because
        // (45.765, 4.84) is nearer to (45.764, 4.8357) than (45.77, 4.85) is.
        assertEquals(listOf("Pharmacie", "Pharmacie du Parc"), lieux.map { it.nom })
        // Street and city are joined with a comma; county alone is used for the feature that has
        // neither.
        assertEquals(listOf("Rue de la République, Lyon", "Rhône"), lieux.map { it.adresse })
        assertTrue(answer, answer.contains("1. Pharmacie à "))
        // GeoJSON coordinates are [longitude, latitude]; the link swaps them to lat,lon, and
        // spaces in the label become '+'.
        assertTrue(answer, answer.contains("(Rue de la République, Lyon)\nNavigation : geo:45.765,4.84?q=45.765,4.84(Pharmacie)\n"))
        assertTrue(answer, answer.contains("Navigation : geo:45.77,4.85?q=45.77,4.85(Pharmacie+du+Parc)"))
    }
}
