/*
 * Exercises the web and place tools through a DortanexRuntime whose HTTP client runs on a Ktor
 * MockEngine. runtimeCalling makes the model reply in two steps, so each turn's answer is exactly
 * the tool's output. Requests to any other host go to the test's services handler, which checks
 * the host and parameters and then answers or fails. The music test uses a real local HttpServer
 * serving a WAV file, which tearDown stops.
 */
package com.dortanex.android

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dortanex.core.DialogueState
import com.dortanex.core.LlmJson
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.MusicStation
import com.dortanex.core.SearchSettings
import com.dortanex.core.configureLlmClient
import com.dortanex.stubs.FakeAndroidKeyStore
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The web and place tools through the runtime: the model (Ollama at llm.test, on a mock network)
 * calls a tool, the tool's hosts answer from the mock, and the turn's answer is the tool's result.
 */
@RunWith(RobolectricTestRunner::class)
class WebToolsRuntimeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val json = headersOf("Content-Type", "application/json")
    private var server: HttpServer? = null

    @Before
    fun keyStore() {
        FakeAndroidKeyStore.install()
    }

    @After
    fun tearDown() {
        server?.stop(0)
    }

    /** A runtime whose model calls [tool] with [arguments], then answers with the tool's result. */
    private fun runtimeCalling(tool: String, arguments: String, services: MockRequestHandler): DortanexRuntime {
        // Every host except llm.test belongs to the tool's own services.
        val engine = MockEngine { request ->
            if (request.url.host != "llm.test") return@MockEngine services(request)
            val body = String((request.body as OutgoingContent.ByteArrayContent).bytes())
            val last = LlmJson.instance.parseToJsonElement(body).jsonObject["messages"]!!.jsonArray.last().jsonObject
            // While the latest message is not a tool result, the model asks for the tool; once it
            // is, the reply repeats that result. The first request ends with the user turn and
            // gets tool_calls, and the second ends with the tool's output, which becomes the
            // answer.
            val message = if (last["role"]!!.jsonPrimitive.content == "tool") {
                """{"role":"assistant","content":${last["content"]}}"""
            } else {
                """{"role":"assistant","content":"","tool_calls":[{"function":{"name":"$tool","arguments":$arguments}}]}"""
            }
            respond("""{"message":$message,"done":true}""" + "\n", HttpStatusCode.OK)
        }
        // Requests the runtime makes through this client reach the mock engine instead of the
        // network.
        return DortanexRuntime(app, HttpClient(engine) { configureLlmClient() }).apply {
            saveLlmConfig(LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://llm.test", "m"))
        }
    }

    @Test
    fun nearbyPlacesFillThePanelNearestFirst() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A GPS fix at 45.76, 4.84 with the permission granted gives the tool a position to search
        // around.
        locations.setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.76; longitude = 4.84; time = 1 },
        )
        val runtime = runtimeCalling("autour_de_moi", """{"quoi":"pharmacie"}""") { request ->
            assertEquals("photon.komoot.io", request.url.host)
            assertEquals("45.76", request.url.parameters["lat"])
            // Coordinates are in [longitude, latitude] order: Pharmacie Bellecour at 4.841, 45.761
            // is nearer to 4.84, 45.76 than Pharmacie du Pont at 4.85, 45.77, though listed
            // second.
            respond(
                """{"features":[
                    {"geometry":{"coordinates":[4.85,45.77]},"properties":{"name":"Pharmacie du Pont","street":"Quai Augagneur","city":"Lyon"}},
                    {"geometry":{"coordinates":[4.841,45.761]},"properties":{"name":"Pharmacie Bellecour","city":"Lyon"}}]}""",
                HttpStatusCode.OK, json,
            )
        }

        val answer = ask(runtime, "Une pharmacie près d'ici ?")

        awaitUntil { runtime.nearbyPlaces.isNotEmpty() }
        assertEquals("pharmacie", runtime.nearbyQuery)
        // Sorting by distance reverses the order in which the service returned them.
        assertEquals(listOf("Pharmacie Bellecour", "Pharmacie du Pont"), runtime.nearbyPlaces.map { it.nom })
        assertTrue(answer, answer.contains("1. Pharmacie Bellecour à 0"))
    }

    @Test
    fun withoutAPositionTheScreenAsksForTheLocationPermission() {
        // Any request to a service fails the test, because without a position no search may be
        // made; error only gives the lambda its return type.
        val runtime = runtimeCalling("autour_de_moi", """{"quoi":"pharmacie"}""") { fail("no request without a position"); error("") }

        val answer = ask(runtime, "Une pharmacie près d'ici ?")

        assertTrue(answer, answer.startsWith("Position indisponible"))
        awaitUntil { runtime.locationPermissionNeeded }
        var requests = 0
        // Invoking the action calls the given requester once and clears the runtime's flag.
        runBlocking { RequestLocationPermissionAction(runtime) { requests++ }.invoke() }
        assertEquals(1, requests)
        assertFalse(runtime.locationPermissionNeeded)
    }

    @Test
    fun pageWebOpensTheCataloguedSiteInThePanelAndRecordsTheVisit() {
        // The url argument is a catalogued site name, resolved without any network request.
        val runtime = runtimeCalling("page_web", """{"action":"ouvrir","url":"houra"}""") { fail("no request"); error("") }

        val answer = ask(runtime, "Ouvre Houra")

        assertTrue(answer, answer.startsWith("La page s'ouvre à l'écran (https://www.houra.fr/)"))
        awaitUntil { runtime.webPageUrl == "https://www.houra.fr/" }
        assertEquals(1, runtime.applicationDatabaseFor("monapp").resolveWebsite("houra")!!.visitCount)
    }

    @Test
    fun unpaidSearchAccountIsRefusedByTheRelay() {
        val runtime = runtimeCalling("recherche_web", """{"requete":"marées Brest"}""") { request ->
            assertEquals("relay.test", request.url.host)
            respond("""{"error":"Abonnement requis."}""", HttpStatusCode.Forbidden, json)
        }
        // The account typed in the settings reaches the web tools from the next turn on.
        runtime.saveSettings(runtime.llmConfig, SearchSettings("https://relay.test/web_search.php", "marie", "secret"), "")

        // A 403 from the relay becomes this refusal sentence, carrying the relay's error text.
        assertEquals("La recherche web est refusée : Abonnement requis.", ask(runtime, "Les marées à Brest ?"))

        // The check runs in the background: accountChecking drops when it ends, and
        // accountCheckMessage holds the relay's error.
        runtime.checkSearchAccount(runtime.settings.loadSearch())
        awaitUntil { !runtime.accountChecking }
        assertEquals("Abonnement requis.", runtime.accountCheckMessage)
    }

    @Test
    fun musicMovesPastABrokenStreamPlaysAndStops() {
        val base = serveWav()
        val runtime = DortanexRuntime(app)
        val playing = MusicStation("Radio locale", "$base/radio.wav", "jazz")

        // The first station's path answers 404, so the runtime has to move on to the second.
        runBlocking { runtime.playStations(listOf(MusicStation("Radio muette", "$base/absente.wav", "jazz"), playing)) }

        // Loading is already set when playStations returns, before the stream has started.
        assertTrue(runtime.musicLoading)
        awaitUntil { !runtime.musicLoading }
        assertEquals(playing, runtime.musicPlaying)
        StopMusicRef(runtime).invoke()
        assertEquals(null, runtime.musicPlaying)

        // When no stream plays, the chain ends and the player is let go; stopping again is harmless.
        runBlocking { runtime.playStations(listOf(MusicStation("Radio muette", "$base/absente.wav", "jazz"))) }
        awaitUntil { runtime.musicPlaying == null && !runtime.musicLoading }
        StopMusicRef(runtime).invoke()
    }

    /** Serves /radio.wav, 8 s of 16-bit mono silence at 8 kHz; any other path is 404. */
    private fun serveWav(): String {
        // 8 s × 8000 samples/s × 2 bytes = 128 000 zero bytes.
        val pcm = ByteArray(8 * 8000 * 2)
        val wav = ByteArrayOutputStream().apply {
            // Writes v little-endian in the given number of bytes: int(16000, 4) writes 0x80 0x3E
            // 0x00 0x00.
            fun int(v: Int, bytes: Int) = repeat(bytes) { write((v shr (8 * it)) and 0xff) }
            // The RIFF size counts the 36 header bytes after it plus the data: 36 + 128 000 = 128
            // 036.
            write("RIFF".toByteArray()); int(36 + pcm.size, 4); write("WAVEfmt ".toByteArray())
            // fmt chunk: size 16, PCM format 1, one channel, 8000 Hz, 16 000 bytes/s (8000 × 2),
            // block align 2, 16 bits per sample.
            int(16, 4); int(1, 2); int(1, 2); int(8000, 4); int(16000, 4); int(2, 2); int(16, 2)
            write("data".toByteArray()); int(pcm.size, 4); write(pcm)
        }.toByteArray()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/radio.wav") {
                exchange.responseHeaders.add("Content-Type", "audio/wav")
                exchange.sendResponseHeaders(200, wav.size.toLong())
                exchange.responseBody.use { it.write(wav) }
            } else {
                // -1 means no body, so the exchange is closed here rather than by writing a
                // response stream.
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }
}
