/*
 * Checks three runtime features over one MockEngine: the settings screen's index diagnostic on the
 * working folder, and the cloud files screen for an account without and then with a subscription.
 * runtime() builds a DortanexRuntime whose client routes requests by host. Cloud-host requests are
 * logged into cloudRequests and answered with authAnswer for the auth endpoint, or else with a
 * fixed tool result listing two files. Any other host counts as the LLM, whose bodies are parsed
 * into llmBodies. The phone step must run first so the key store and documents provider are in
 * place.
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
import com.dortanex.stubs.LocalDocumentsProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.headersOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The project's notes in the dialogue and the cloud files screen, through the runtime on a mock network. */
@RunWith(RobolectricTestRunner::class)
class NotesCloudRuntimeTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every LLM request body, parsed as JSON, in arrival order.
     */
    private val llmBodies = CopyOnWriteArrayList<JsonObject>()
    /** The cloud's answers: the account check (auth) and the MCP calls, and what the cloud was sent. */
    private val cloudRequests = CopyOnWriteArrayList<String>()
    /**
     * Read at each auth request, so a test sets it before loading the files. The default is an
     * error object with no token, which the refusal test expects to see as cloudError.
     */
    private var authAnswer = """{"error":"Compte sans abonnement Nimbo Cloud"}"""

    @Before
    fun phone() {
        FakeAndroidKeyStore.install()
        LocalDocumentsProvider.install(temp.newFolder("storage"))
    }

    private fun runtime(): DortanexRuntime {
        val engine = MockEngine { request ->
            val text = String((request.body as OutgoingContent.ByteArrayContent).bytes())
            when (request.url.host) {
                "nimbo.example" -> {
                    // Path and body joined by a space, so assertions can tell the auth call from
                    // tool calls by the path prefix.
                    cloudRequests += request.url.encodedPath + " " + text
                    // Any cloud path other than the auth endpoint gets the JSON-RPC result whose
                    // text lists bilan.txt and docs/plan.md.
                    val answer = if (request.url.encodedPath.endsWith("api_auth.php")) authAnswer else
                        """{"jsonrpc":"2.0","id":1,"result":{"content":[{"type":"text","text":"{\"files\":[{\"path\":\"bilan.txt\",\"size\":12},{\"path\":\"docs/plan.md\"}]}"}]}}"""
                    respond(answer, HttpStatusCode.OK, headersOf("Content-Type", "application/json"))
                }
                else -> {
                    llmBodies += LlmJson.instance.parseToJsonElement(text).jsonObject
                    respond("""{"message":{"role":"assistant","content":"Bien noté."},"done":true}""" + "\n", HttpStatusCode.OK)
                }
            }
        }
        // Saving an LLM config up front gives every runtime built here a model to call.
        return DortanexRuntime(app, HttpClient(engine) { configureLlmClient() }).apply {
            saveLlmConfig(LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://llm.test", "m"))
        }
    }

    @Test
    fun theSettingsIndexTestReportsOnTheWorkingFoldersNotes() {
        val runtime = runtime()
        runtime.chooseFolder(LocalDocumentsProvider.treeUriFor("voxora"))

        // Runs the diagnostic for one query word; the report is then checked by its section
        // headings.
        RunIndexDiagnosticAction(runtime).invoke("bibliothécaire")
        // Waits until the run is over and a report exists, so the report read next is the finished
        // one.
        awaitUntil { !runtime.indexRunning && runtime.indexReport != null }

        val report = runtime.indexReport!!
        // The report covers the embedded SQLite and FTS5 section, a full rebuild and a search for
        // the word across all projects.
        assertTrue(report, report.contains("1. SQLite embarqué et FTS5"))
        assertTrue(report, report.contains("Reconstruction complète"))
        assertTrue(report, report.contains("« bibliothécaire » dans tous les projets"))
    }

    @Test
    fun theCloudFilesScreenShowsTheRefusalOfAnAccountWithoutSubscription() {
        val runtime = runtime()
        // The search settings carry the login and password the cloud account check is made with.
        // The empty last argument leaves the weather city blank.
        runtime.saveSettings(runtime.llmConfig, SearchSettings("https://relay.test/web_search.php", "marie", "secret"), "")

        // LoadCloudFilesAction suspends, so runBlocking holds the test until loading ends.
        runBlocking { LoadCloudFilesAction(runtime).invoke() }

        // The auth answer's error text is shown unchanged.
        assertEquals("Compte sans abonnement Nimbo Cloud", runtime.cloudError)
        // A refused account shows no files.
        assertTrue(runtime.cloudFiles.isEmpty())
        // Only the account check went out: no MCP call without the subscription.
        assertTrue(cloudRequests.toString(), cloudRequests.isNotEmpty() && cloudRequests.all { it.startsWith("/api_auth.php") })
        // The loading flag is cleared even though the account check failed.
        assertEquals(false, runtime.cloudLoading)
    }

    @Test
    fun aPaidAccountListsItsFilesWithTheFoldersGrouped() {
        // A token in the auth answer lets the action go on to the tool call.
        authAnswer = """{"token":"pa_test"}"""
        val runtime = runtime()
        runtime.saveSettings(runtime.llmConfig, SearchSettings("https://relay.test/web_search.php", "marie", "secret"), "")

        runBlocking { LoadCloudFilesAction(runtime).invoke() }

        assertNull(runtime.cloudError)
        // bilan.txt stays a file, while docs/plan.md collapses into a single docs folder entry;
        // the order follows the listing.
        assertEquals(listOf("bilan.txt" to false, "docs" to true), runtime.cloudFiles.map { it.name to it.isFolder })
    }
}
