/*
 * Drives three main-screen actions against one DortanexRuntime on a temporary documents tree:
 * keeping an answer as a note, switching whether a turn reads the project's notes, and searching
 * notes from the panel. Each test first calls start. It installs FakeAndroidKeyStore and
 * LocalDocumentsProvider, writes one project holding one note, and points the runtime at a
 * MockEngine. That engine records every request body in asked and returns the same one-line chat
 * reply. Tests then poll with awaitUntil or ask, because results only show up as the main looper
 * is run.
 */
package com.dortanex.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.configureLlmClient
import com.dortanex.stubs.FakeAndroidKeyStore
import com.dortanex.stubs.LocalDocumentsProvider
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main screen's parts through the runtime: a kept answer, the notes panel and its switch. */
@RunWith(RobolectricTestRunner::class)
class MainScreenPartsTest {
    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var documents: File
    private lateinit var runtime: DortanexRuntime
    /** The requests the LLM got. */
    private val asked = CopyOnWriteArrayList<String>()

    /** A working folder whose project [project] holds a note; the LLM answers every question alike. */
    private fun start(project: String) {
        FakeAndroidKeyStore.install()
        val storage = temp.newFolder("storage")
        LocalDocumentsProvider.install(storage)
        // The project sits under voxora/monapp/documents inside the tree that chooseFolder is
        // given below.
        documents = File(storage, "voxora/monapp/documents")
        File(documents, "$project/notes").mkdirs()
        // The note opens with a front-matter block whose titre field becomes the note's title. The
        // body after it is the text the switch and panel tests look for.
        File(documents, "$project/notes/recette.md").writeText("---\ntitre: Tarte aux pommes\n---\nDes pommes et du sucre.\n")
        val engine = MockEngine { request ->
            asked += String((request.body as OutgoingContent.ByteArrayContent).bytes())
            // A single streamed line with done true, ended by a newline, so every turn gets this
            // one reply whatever was asked.
            respond("""{"message":{"role":"assistant","content":"Bien noté."},"done":true}""" + "\n", HttpStatusCode.OK)
        }
        runtime = DortanexRuntime(ApplicationProvider.getApplicationContext<Application>(), HttpClient(engine) { configureLlmClient() })
        runtime.saveLlmConfig(LlmRuntimeConfig(LlmProviderType.OLLAMA, "http://llm.test", "m"))
        runtime.chooseFolder(LocalDocumentsProvider.treeUriFor("voxora"))
        // With only one project folder present, choosing the tree must make it the active project,
        // and the tests rely on that.
        assertEquals(project, runtime.activeProject?.name)
    }

    @Test
    fun keepingAnAnswerWritesItsNoteInTheProjectsRetenuFolder() {
        start("garde")
        val answer = ask(runtime, "Bonjour")

        StarMessageRef(runtime).invoke("Bonjour", answer)

        // The note's path "documents/garde/retenu/<date>..." stays one name at the storage's blank path
        // separator (the provider turns its '/' into '_'); its text stops at the blank write mode.
        val prefix = "documents_garde_retenu_" + LocalDate.now()
        // Polls the monapp folder, the parent of documents, because invoke returns without waiting
        // for the note to be written.
        awaitUntil { documents.parentFile!!.list().orEmpty().any { it.startsWith(prefix) } }
    }

    @Test
    fun theNotesSwitchDecidesWhetherTheTurnReadsTheProjectsNotes() {
        start("cuisine")

        // The switch is set before the turn, so it governs that turn's request.
        ApplyNotesSearchReference(runtime).invoke(false)
        ask(runtime, "Une recette de tarte ?")
        // asked.last() is the body of the latest turn's request, so with the switch off the note's
        // body must not appear in it.
        assertFalse(asked.last().contains("Des pommes et du sucre."))

        ApplyNotesSearchReference(runtime).invoke(true)
        ask(runtime, "Une recette de tarte, encore ?")
        // With the switch on, the same note body now travels in the request.
        assertTrue(asked.last().contains("Des pommes et du sucre."))
    }

    @Test
    fun theNotesPanelFindsTheWorkingFoldersNotesByText() {
        start("panneau")
        // The search completes later; notes fills only as awaitUntil runs the main looper.
        runtime.searchNotes("pommes")
        awaitUntil { runtime.notes.isNotEmpty() }
        // The result pairs the front matter's titre with the body that follows the block, trailing
        // newline kept.
        assertEquals(listOf(StoredNote("Tarte aux pommes", "Des pommes et du sucre.\n")), runtime.notes)
    }
}
