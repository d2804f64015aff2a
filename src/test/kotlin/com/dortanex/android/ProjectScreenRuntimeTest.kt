/*
 * Exercises project-screen work through a DortanexRuntime whose working tree holds one project,
 * essai, chosen in phone before every test. Tests that need a model call ollama. It starts a local
 * HttpServer on a free port for /api/chat, records each request body in bodies and answers with
 * the line the test's function gives for that request's index. It then saves a config pointing the
 * runtime there, and stop shuts the server after each test. The last test calls the asset-row
 * click handler directly with its own state, bypassing the runtime.
 */
package com.dortanex.android

import android.os.Looper
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.dortanex.android.settings.ProjectLlmSettings
import com.dortanex.android.ui.ProjectScreenAssetClick
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.ProjectAsset
import com.dortanex.core.ProjectAssetKind
import com.dortanex.core.ProjectPrompts
import com.dortanex.stubs.FakeAndroidKeyStore
import com.dortanex.stubs.LocalDocumentsProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The project screen's jobs through the runtime, on a project folder the user made in the working
 * folder. (Their writes stop at ProappliStorage's blank path separator and blank write mode.)
 */
@RunWith(RobolectricTestRunner::class)
class ProjectScreenRuntimeTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var runtime: DortanexRuntime
    private var server: HttpServer? = null
    /**
     * Request bodies in arrival order; the handler derives each answer's index from this list's
     * size.
     */
    private val bodies = CopyOnWriteArrayList<String>()

    @Before
    fun phone() {
        FakeAndroidKeyStore.install()
        val storage = temp.newFolder("storage")
        File(storage, "voxora/monapp/documents/essai").mkdirs()
        LocalDocumentsProvider.install(storage)
        runtime = DortanexRuntime(ApplicationProvider.getApplicationContext())
        runtime.chooseFolder(LocalDocumentsProvider.treeUriFor("voxora"))
    }

    @After
    fun stop() {
        server?.stop(0)
    }

    /** An Ollama server whose n-th answer (0-based) is [answer]'s line for it. */
    private fun ollama(answer: (Int) -> String) {
        // Port 0 lets the system choose a free port, read back from http.address when the config
        // is saved.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/api/chat") { exchange ->
            bodies += exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            // A response length of 0 makes the server send the body chunked, so the answer can be
            // written without knowing its size first.
            exchange.sendResponseHeaders(200, 0)
            // bodies.size - 1 is this request's 0-based index, because its body was appended just
            // above: the first request gets answer(0), the second answer(1).
            exchange.responseBody.use { it.write((answer(bodies.size - 1) + "\n").toByteArray()) }
        }
        http.start()
        server = http
        runtime.saveLlmConfig(LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://127.0.0.1:${http.address.port}", "qwen"))
    }

    /**
     * One streamed reply line. text is inserted unescaped, so callers pass text without quotes or
     * backslashes.
     */
    private fun chunk(text: String) = """{"message":{"role":"assistant","content":"$text"},"done":true}"""

    @Test
    fun theProjectsOwnProviderAndModelGoOverTheSavedSettings() {
        runtime.saveProjectSettings(ProjectLlmSettings(provider = LlmProviderType.OPENROUTER, model = "petit-modele"))
        // Runs pending main-looper work before effectiveLlmConfig reads the settings.
        shadowOf(Looper.getMainLooper()).idle()
        val config = runtime.effectiveLlmConfig()
        assertEquals(LlmProviderType.OPENROUTER, config.type)
        assertEquals("petit-modele", config.model)
    }

    @Test
    fun theUpdateRunsThenEndsWithTheModelsAnswer() {
        // Answer 0 serves the chat turn from ask, and answer 1 serves the update request.
        ollama { if (it == 0) chunk("Entendu.") else chunk("# essai") }
        ask(runtime, "On garde le plan B")
        UpdateProjectFromConversationReference(runtime).invoke()
        // Running is already set when invoke returns, before any answer arrives.
        assertEquals(ProjectUpdateState.Running, runtime.projectUpdate)
        awaitUntil { runtime.projectUpdate is ProjectUpdateState.Done }
        assertEquals(ProjectUpdateState.Done("# essai"), runtime.projectUpdate)
        // bodies[1] is the update's request, because the chat turn took bodies[0].
        val sent = bodies[1]
        assertTrue(sent.contains(ProjectPrompts.UPDATE_SYSTEM.lines().first()))
        // The transcript travels inside JSON, so its line break shows as a backslash followed by n
        // in the raw body.
        assertTrue(sent.contains("Utilisateur : On garde le plan B\\nAssistant : Entendu."))
    }

    @Test
    fun theUpdateEndsWithTheErrorWhenTheModelFails() {
        ollama { if (it == 0) chunk("Entendu.") else """{"error":"modèle absent"}""" }
        ask(runtime, "On garde le plan B")
        runtime.updateProjectFromConversation()
        awaitUntil { runtime.projectUpdate is ProjectUpdateState.Done }
        // The model's error text reaches the Done message.
        assertTrue((runtime.projectUpdate as ProjectUpdateState.Done).message.contains("modèle absent"))
    }

    @Test
    fun theConversationCountsAsLongFrom8000Characters() {
        ollama { chunk("y") }
        ask(runtime, "x".repeat(3999))
        // Counting the one-character reply, the first turn holds 3999 + 1 = 4000 characters, which
        // is under the mark, so no reason is given.
        assertEquals("", runtime.conversationVolumeReason())
        ask(runtime, "x".repeat(3999))
        // The second turn brings the total to 2 × 4000 = 8000, the point where the conversation
        // counts as long.
        assertEquals("8000 caractères", runtime.conversationVolumeReason())
    }

    @Test
    fun aFirstTapChoosesTheRowAndHandsOnItsTextASecondOpensTheFile() {
        // RowScope has no public instance, so the library's singleton is fetched by reflection to
        // pass to the handler.
        val row = Class.forName("androidx.compose.foundation.layout.RowScopeInstance").getField("INSTANCE").get(null) as RowScope
        val asset = ProjectAsset("documents/essai/notes.md", ProjectAssetKind.MARKDOWN, "# Notes")
        val selected = mutableStateOf(false)
        var opened = 0
        var draft = ""
        // First tap on an unselected row: it marks the row selected and hands the asset to the
        // draft callback without opening the file.
        ProjectScreenAssetClick(selected.value, { opened++ }, asset, row, { draft = it.content }, selected).invoke()
        assertTrue(selected.value)
        assertEquals("# Notes" to 0, draft to opened)
        // Second tap, on a row now selected: it opens the file and does not call the draft
        // callback, so draft keeps its text.
        ProjectScreenAssetClick(selected.value, { opened++ }, asset, row, { draft = "" }, selected).invoke()
        assertEquals("# Notes" to 1, draft to opened)
        // The click handler does not add the asset to the runtime's project assets.
        assertFalse(runtime.projectAssets.contains(asset))
    }
}
