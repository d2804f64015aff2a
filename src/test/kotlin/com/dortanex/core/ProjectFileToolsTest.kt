/*
 * Tests the project file tools over an in-memory store. They cover listing, reading with forgiving
 * name matching, whole-file writes, passage replacement, deletion and append, and file deletion.
 * They also cover the tools that read and update sections of projet.md. FileNameMatcher is tested
 * directly: bestMatch picks a file only when the match is clear, and suggestions offer close names
 * otherwise. Each test builds a fresh store, so writes never carry over between tests.
 */
package com.dortanex.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectFileToolsTest {

    /** The project's files in memory, answering as the app's store does. */
    private class MemoryFiles(vararg initial: Pair<String, String>) : ProjectFileStore {
        /**
         * A linked map keeps insertion order, so list() and the listing tool return files in the
         * order they were given.
         */
        val files = linkedMapOf(*initial)
        override suspend fun list(): List<String> = files.keys.toList()
        override suspend fun read(name: String): String? = files[name]
        override suspend fun write(name: String, content: String): String {
            files[name] = content
            return "Fichier « $name » enregistré."
        }
        /**
         * Appending to a missing or blank file writes the content alone; otherwise trailing
         * whitespace is trimmed and the addition goes on a new line.
         */
        override suspend fun append(name: String, content: String): String {
            val existing = files[name]
            return write(name, if (existing.isNullOrBlank()) content else existing.trimEnd() + "\n" + content)
        }
        /**
         * An absent name returns the not-found text instead of throwing.
         */
        override suspend fun delete(name: String): String =
            if (files.remove(name) != null) "Fichier « $name » supprimé." else "Fichier introuvable : $name"
    }

    private val patient = "documents/cabinet/Patient_Paul_Lefort.md"

    private fun store() = MemoryFiles(
        "documents/cabinet/projet.md" to "# cabinet",
        patient to "Allergie : pénicilline.\nSuivi : mardi.",
        "webpages/index.html" to "<h1>Accueil</h1>",
        "webpages/index.css" to "h1 { color: red; }",
    )

    /**
     * single throws unless exactly one tool from ProjectFileTools.all carries that name.
     */
    private fun tool(files: ProjectFileStore, name: String) =
        ProjectFileTools.all(files).single { it.spec.name == name }

    @Test
    fun listsTheProjectFiles() = runBlocking {
        val files = store()
        val out = tool(files, "lister_fichiers_projet").execute("{}")
        assertEquals(
            "Fichiers du projet :\n- documents/cabinet/projet.md\n- $patient\n" +
                "- webpages/index.html\n- webpages/index.css",
            out,
        )
        // An empty store gets its own reply instead of a heading with no entries.
        assertEquals("Aucun fichier dans le projet.", ListProjectFilesTool(MemoryFiles()).execute("{}"))
    }

    @Test
    fun readsADictatedNameAsTheFileItMeant() = runBlocking {
        // The dictated name differs from the stored path in case, spaces for underscores, a
        // missing final letter, no folder and no extension, yet it resolves to the patient file.
        val out = tool(store(), ReadProjectFileTool.NAME).execute("""{"nom":"patient paul lefor"}""")
        assertEquals("Contenu de « $patient » :\n---\nAllergie : pénicilline.\nSuivi : mardi.\n---", out)
    }

    @Test
    fun readOfAnAmbiguousNameListsTheCloseFilesInsteadOfGuessing() = runBlocking {
        // index.html and index.css are equally close to "index": no guess, both offered.
        val out = tool(store(), ReadProjectFileTool.NAME).execute("""{"nom":"index"}""")
        assertEquals(
            "Fichier introuvable : index. Fichiers proches (demande lequel à l'utilisateur) :\n" +
                "- webpages/index.html\n- webpages/index.css",
            out,
        )
    }

    @Test
    fun readOfANameLikeNoFileSendsTheModelToTheList() = runBlocking {
        // Nothing is close enough to suggest, so the reply points the model to the listing tool.
        val out = tool(store(), ReadProjectFileTool.NAME).execute("""{"nom":"budget 2024.xlsx"}""")
        assertEquals(
            "Fichier introuvable : budget 2024.xlsx. Utilise lister_fichiers_projet pour voir les fichiers disponibles.",
            out,
        )
    }

    @Test
    fun anExtensionGivenByTheModelPicksBetweenFilesOfTheSameName() {
        val files = listOf("webpages/index.css", "webpages/index.html")
        // index.htm is closer to index.html than to index.css, so the extension settles the
        // choice.
        assertEquals("webpages/index.html", FileNameMatcher.bestMatch("index.htm", files))
        // A swap of two letters is one slip, not two.
        assertEquals("webpages/index.css", FileNameMatcher.bestMatch("idnex.css", files))
    }

    @Test
    fun theSameFileListedUnderTwoPathsIsNotAmbiguous() {
        // The app lists projet.md by its full path and again among the folder's names.
        val files = listOf("documents/cabinet/projet.md", "projet.md", "notes.md")
        // Matching ignores case, and the bare name and the full path count as one file; the full
        // path is returned.
        assertEquals("documents/cabinet/projet.md", FileNameMatcher.bestMatch("Projet", files))
        // The near miss yields one suggestion, the full path, rather than both entries.
        assertEquals(listOf("documents/cabinet/projet.md"), FileNameMatcher.suggestions("projets", files))
    }

    @Test
    fun aPartOfTheNameIsSuggestedButNotTaken() {
        val files = listOf(patient, "documents/cabinet/projet.md")
        // A lone word of the name is too weak to choose the file but enough to suggest it.
        assertNull(FileNameMatcher.bestMatch("lefort", files))
        assertEquals(listOf(patient), FileNameMatcher.suggestions("lefort", files))
    }

    @Test
    fun writesAWholeFile() = runBlocking {
        val files = store()
        val out = tool(files, WriteProjectFileTool.NAME)
            .execute("""{"nom":"documents/cabinet/courrier.md","contenu":"Cher confrère,"}""")
        // The reply is the store's write message.
        assertEquals("Fichier « documents/cabinet/courrier.md » enregistré.", out)
        assertEquals("Cher confrère,", files.files["documents/cabinet/courrier.md"])
    }

    @Test
    fun replacesAPassageInTheFileTheMisspeltNameMeant() = runBlocking {
        val files = store()
        val out = tool(files, WriteProjectFileTool.NAME).execute(
            """{"nom":"patient_paul_lefrot.md","mode":"remplacer_texte","ancien":"mardi","contenu":"jeudi"}""",
        )
        // The misspelt name resolves to the existing patient file, and the edit lands there.
        assertEquals("Fichier « $patient » enregistré.", out)
        assertEquals("Allergie : pénicilline.\nSuivi : jeudi.", files.files[patient])
        // No new file is created under the misspelt name.
        assertNull(files.files["patient_paul_lefrot.md"])
    }

    @Test
    fun deletesAPassageAndAppendsAtTheEnd() = runBlocking {
        val files = store()
        val write = tool(files, WriteProjectFileTool.NAME)
        // supprimer_texte removes the passage together with its leading newline, and ajouter then
        // adds the new line after the remaining text.
        write.execute("""{"nom":"$patient","mode":"supprimer_texte","ancien":"\nSuivi : mardi."}""")
        write.execute("""{"nom":"$patient","mode":"ajouter","contenu":"Suivi : vendredi."}""")
        assertEquals("Allergie : pénicilline.\nSuivi : vendredi.", files.files[patient])
    }

    @Test
    fun aPassageFoundTwiceOrNotAtAllLeavesTheFileAsItWas() = runBlocking {
        val files = store()
        val write = tool(files, WriteProjectFileTool.NAME)
        // "i" occurs more than once, so the replacement is refused and more context is requested.
        val twice = write.execute("""{"nom":"$patient","mode":"remplacer_texte","ancien":"i","contenu":"y"}""")
        assertEquals("Ce passage apparaît plusieurs fois dans « $patient » ; inclus plus de contexte dans « ancien ».", twice)
        val missing = write.execute("""{"nom":"$patient","mode":"supprimer_texte","ancien":"lundi"}""")
        assertTrue(missing, missing.startsWith("Le passage à modifier est introuvable dans « $patient »"))
        // Neither refused edit changed the file.
        assertEquals("Allergie : pénicilline.\nSuivi : mardi.", files.files[patient])
    }

    @Test
    fun anUnknownModeOrAMissingContentWritesNothing() = runBlocking {
        val files = store()
        val write = tool(files, WriteProjectFileTool.NAME)
        // An unknown mode is rejected before anything is written.
        assertTrue(write.execute("""{"nom":"webpages/index.html","mode":"effacer","contenu":"x"}""").startsWith("Mode inconnu"))
        // With no contenu, the tool answers that no content was given.
        assertEquals("Aucun contenu fourni.", write.execute("""{"nom":"webpages/index.html","mode":"Remplacer"}"""))
        assertEquals("<h1>Accueil</h1>", files.files["webpages/index.html"])
    }

    @Test
    fun deletesAFile() = runBlocking {
        val files = store()
        val out = tool(files, DeleteProjectFileTool.NAME).execute("""{"nom":"webpages/index.css"}""")
        assertEquals("Fichier « webpages/index.css » supprimé.", out)
        assertEquals(listOf("documents/cabinet/projet.md", patient, "webpages/index.html"), files.list())
        // A name made only of spaces counts as missing.
        assertEquals("Aucun nom de fichier fourni.", tool(files, DeleteProjectFileTool.NAME).execute("""{"nom":" "}"""))
    }

    private val projectMd = """
        # cabinet

        ## Description

        Cabinet de kiné.

        ## Objectifs

        - Ouvrir en mars

        ## Tâches

        ### Todo

        - [ ] Devis

        ### Doing

        - [ ] Site web

        ### Done

        - [x] Local

        ## Notes

    """.trimIndent()

    @Test
    fun readsOneSectionOfProjetMd() = runBlocking {
        // The project name and the file text come from lambdas, so the tool needs no store.
        val read = ReadProjectSectionTool({ "cabinet" }, { projectMd })
        assertEquals(
            "Tâches à faire de projet.md (projet « cabinet ») :\n---\n- [ ] Devis\n---",
            read.execute("""{"section":"À faire"}"""),
        )
        // An empty section is shown as "(vide)".
        assertEquals(
            "Notes de projet.md (projet « cabinet ») :\n---\n(vide)\n---",
            read.execute("""{"section":"notes"}"""),
        )
        assertEquals(
            "Section inconnue « budget ». Valeurs possibles : objectifs, taches, todo, doing, done, notes, tout.",
            read.execute("""{"section":"budget"}"""),
        )
    }

    @Test
    fun theWholeFileIsCutAtTheLimit() = runBlocking {
        // The header "# p\n\n## Notes\n" is 14 characters long, so the file is 14 characters over
        // MAX_FULL_CHARS.
        val long = "# p\n\n## Notes\n" + "x".repeat(ReadProjectSectionTool.MAX_FULL_CHARS)
        val out = ReadProjectSectionTool({ "p" }, { long }).execute("""{"section":"tout"}""")
        assertTrue(out.endsWith("x\n[… fichier tronqué]\n---"))
        // The cut keeps exactly MAX_FULL_CHARS characters of the file: 14 of header plus the limit
        // minus 14 x's, followed by the truncation marker.
        assertEquals(ReadProjectSectionTool.MAX_FULL_CHARS, out.count { it == 'x' } + "# p\n\n## Notes\n".length)
    }

    @Test
    fun updatesTheGivenSectionsAndKeepsTheOthers() = runBlocking {
        var written = ""
        val update = UpdateProjectTool({ "cabinet" }, { projectMd }, { written = it; "Fichier « projet.md » enregistré." })
        val out = update.execute("""{"doing":"- [ ] Site web\n- [ ] Devis","todo":"","notes":"Appeler la banque."}""")
        assertEquals("Fichier « projet.md » enregistré.", out)
        assertTrue(written.startsWith("# cabinet\n"))
        // Sections not named in the arguments are carried over unchanged.
        assertEquals("Cabinet de kiné.", ProjectMarkdown.sectionBody(written, "Description"))
        // A blank field counts as omitted: Todo keeps its current text.
        assertEquals("- [ ] Devis", ProjectMarkdown.subSectionBody(written, "Todo"))
        assertEquals("- [ ] Site web\n- [ ] Devis", ProjectMarkdown.subSectionBody(written, "Doing"))
        assertEquals("- [x] Local", ProjectMarkdown.subSectionBody(written, "Done"))
        assertEquals("Appeler la banque.", ProjectMarkdown.sectionBody(written, "Notes"))
    }

    @Test
    fun unreadableUpdateArgumentsWriteNothing() = runBlocking {
        var calls = 0
        val update = UpdateProjectTool({ "cabinet" }, { projectMd }, { calls++; "" })
        // A JSON array is not an object, so the tool returns a fixed reply and never calls the
        // write lambda.
        assertEquals("Arguments de mise à jour illisibles.", update.execute("[1]"))
        assertEquals(0, calls)
    }
}
