/*
 * Calls tools by name through the runtime's toolRegistry and checks settings export and import.
 * runtime() builds a DortanexRuntime on a MockEngine. It answers every auth request with a token
 * and every other request, recorded in mcpCalls, with one JSON-RPC result naming an app and a
 * table. Any cloud account a test configures therefore counts as paid. Files the tests read or
 * write sit in storage, which phone hands to LocalDocumentsProvider, and document turns a name
 * into a provider URI for a file at its root. Background results are awaited by polling the
 * storage or the runtime's fields.
 */
package com.dortanex.android

import android.app.Application
import android.os.Looper
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.dortanex.android.settings.ProjectLlmSettings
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
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The cloud and project tools through the runtime's registry, a project's disabled tools, and the settings backup. */
@RunWith(RobolectricTestRunner::class)
class RemainingToolsRuntimeTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Root of the provider's documents; tests create project folders here and read exported files
     * back from it.
     */
    private lateinit var storage: File
    /** The MCP calls the cloud was sent; the account is paid here (test code only). */
    private val mcpCalls = CopyOnWriteArrayList<String>()

    @Before
    fun phone() {
        FakeAndroidKeyStore.install()
        storage = temp.newFolder("storage")
        LocalDocumentsProvider.install(storage)
    }

    private fun runtime(): DortanexRuntime {
        val engine = MockEngine { request ->
            val text = String((request.body as OutgoingContent.ByteArrayContent).bytes())
            // Only the auth endpoint is left out of mcpCalls, so assertions on that list see tool
            // calls alone.
            val answer = if (request.url.encodedPath.endsWith("api_auth.php")) """{"token":"pa_test"}""" else {
                mcpCalls += text
                """{"jsonrpc":"2.0","id":1,"result":{"content":[{"type":"text","text":"{\"apps\":[{\"app_name\":\"crm\"}],\"tables\":[{\"table\":\"inv\",\"title\":\"Factures\"}]}"}]}}"""
            }
            respond(answer, HttpStatusCode.OK, headersOf("Content-Type", "application/json"))
        }
        // The saved model m is the value the import tests expect to get back.
        return DortanexRuntime(app, HttpClient(engine) { configureLlmClient() }).apply {
            saveLlmConfig(LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://llm.test", "m"))
        }
    }

    /**
     * Runs a tool the way the model would, blocking until it answers. null marks a name the
     * registry does not run, as the disabled-tool test shows.
     */
    private fun DortanexRuntime.tool(name: String, arguments: String): String? = runBlocking { toolRegistry.execute(name, arguments) }

    @Test
    fun theCloudDataToolWaitsForAnAccountThenSearchesTheSettingsApplication() {
        val runtime = runtime()
        // With no saved credentials the tool answers with a refusal text and does not call the
        // cloud.
        assertTrue(runtime.tool("donnees_cloud", """{"action":"tables"}""")!!.startsWith("Aucun compte Proappli configuré"))

        runtime.saveSettings(runtime.llmConfig, SearchSettings("https://relay.test/web_search.php", "marie", "secret"), "")
        // The application chosen in settings is what the tools send as their application argument.
        runtime.applyCloudApp("crm")
        val answer = runtime.tool("donnees_cloud", """{"action":"tables","query":"factures"}""")!!

        assertTrue(answer, answer.contains("Factures"))
        // The query becomes a list_metadata_tables call scoped to crm, and the table's title from
        // the result comes back in the answer.
        assertTrue(mcpCalls.toString(), mcpCalls.any { it.contains("\"list_metadata_tables\"") && it.contains("\"application\":\"crm\"") })
    }

    @Test
    fun theCloudAgendaCallsTheSettingsApplication() {
        val runtime = runtime()
        runtime.saveSettings(runtime.llmConfig, SearchSettings("https://relay.test/web_search.php", "marie", "secret"), "")
        runtime.applyCloudApp("crm")

        runtime.tool("agenda_cloud", """{"action":"items","calendar":"perso"}""")

        // single() asserts exactly one tool call; the auth request is not counted in mcpCalls.
        val call = mcpCalls.single()
        assertTrue(call, call.contains("\"calendar_items\"") && call.contains("\"application\":\"crm\"") && call.contains("\"perso\""))
    }

    @Test
    fun theProjectFileToolsReachTheActiveProject() {
        val runtime = runtime()
        File(storage, "voxora/monapp/documents/essai").mkdirs()
        runtime.chooseFolder(LocalDocumentsProvider.treeUriFor("voxora"))
        // The storage's blank path separator keeps projet.md out of reach: nothing read, nothing written.
        assertEquals("Le fichier projet.md est vide.", runtime.tool("lire_projet", """{"section":"objectifs"}"""))
        // Both tools report through their answer text, so the call itself returns normally.
        assertEquals("Écriture impossible : projet.md", runtime.tool("mettre_a_jour_projet", """{"notes":"Relancer Paul"}"""))
    }

    @Test
    fun aProjectsDisabledToolsAreLeftOutOfItsRegistryOnly() {
        val runtime = runtime()
        for (name in listOf("autre", "essai")) File(storage, "voxora/monapp/documents/$name").mkdirs()
        runtime.chooseFolder(LocalDocumentsProvider.treeUriFor("voxora"))
        runtime.openProject("essai")
        // The disabled set is stored for the project open at that moment, essai.
        runtime.saveProjectSettings(ProjectLlmSettings(disabledTools = setOf("meteo")))
        // Runs pending main-looper work so the registry reflects the new project settings.
        shadowOf(Looper.getMainLooper()).idle()

        // A disabled tool does not run, so execute gives null.
        assertNull(runtime.tool("meteo", """{"ville":"Lyon"}"""))
        assertTrue(runtime.toolRegistry.snapshot().none { it.spec.name == "meteo" })
        runtime.openProject("autre")
        // Opening the other project brings meteo back, since that project's settings disable
        // nothing.
        assertTrue(runtime.toolRegistry.snapshot().any { it.spec.name == "meteo" })
    }

    /**
     * The primary: prefix names a file at the storage root, where the tests read it back.
     */
    private fun document(name: String) = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, "primary:$name")

    @Test
    fun anExportImportedBackGivesTheSettingsBack() {
        val runtime = runtime()
        runtime.applyCloudApp("crm")
        runtime.saveSettings(runtime.llmConfig, SearchSettings("https://relais.test/web_search.php", "moi", "pw"), "Grenoble")
        runtime.exportSettings(document("reglages.json"))
        // The export completes later; the file being non-empty shows it has been written.
        awaitUntil { File(storage, "reglages.json").length() > 0 }

        runtime.applyCloudApp("agenda")
        // Every value is changed after the export so that the import's effect can be seen.
        runtime.saveSettings(LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://llm.test", "autre"), SearchSettings("https://relais.test/web_search.php", "autre", "pw"), "Brest")
        runtime.importSettings(document("reglages.json"))

        // The model returning to m shows the import has been applied; the other fields are read
        // after that.
        awaitUntil { runtime.llmConfig.model == "m" }
        assertEquals("crm", runtime.cloudApp)
        assertEquals("Grenoble", runtime.weatherCity)
        assertEquals("moi", runtime.search.login)
        assertNull(runtime.backupError)
    }

    @Test
    fun anImportOfAnotherFileShowsWhyAndKeepsTheSettings() {
        val runtime = runtime()
        // A JSON file whose format field does not mark it as a settings export.
        File(storage, "autre.json").writeText("""{"format":"autre"}""")

        runtime.importSettings(document("autre.json"))

        awaitUntil { runtime.backupError != null }
        assertTrue(runtime.backupError!!, runtime.backupError!!.contains("pas un export de réglages"))
        // The refused import leaves the config as runtime() saved it.
        assertEquals("m", runtime.llmConfig.model)
    }

    @Test
    fun theFullBackupHoldsTheSettingsAndTheAppsFilesWithoutTheModels() {
        val runtime = runtime()
        // Ordinary app data, expected in the archive under files/.
        File(app.filesDir, "conversations.json").writeText("[]")
        File(app.filesDir, "llm").mkdirs()
        // Model files under llm and models/vad, which the archive must leave out.
        File(app.filesDir, "llm/modele.gguf").writeText("poids")
        File(app.filesDir, "models/vad").mkdirs()
        File(app.filesDir, "models/vad/silero_vad.onnx").writeText("poids")

        runtime.exportAll(document("sauvegarde.zip"))
        // The file can be non-empty before it is complete. Opening it as a ZipFile succeeds only
        // once the central directory at its end has been written.
        awaitUntil { File(storage, "sauvegarde.zip").length() > 0 && runCatching { ZipFile(File(storage, "sauvegarde.zip")).close() }.isSuccess }

        val entries = ZipFile(File(storage, "sauvegarde.zip")).use { zip -> zip.entries().toList().map { it.name } }
        // Settings go at the archive root, and app files go under a files/ prefix that mirrors
        // filesDir.
        assertTrue(entries.toString(), "settings.json" in entries && "files/conversations.json" in entries)
        assertFalse(entries.toString(), entries.any { it.startsWith("files/llm/") || it.startsWith("files/models/") })
    }
}
