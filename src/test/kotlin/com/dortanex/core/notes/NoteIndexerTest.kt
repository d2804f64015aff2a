/*
 * Drives NoteIndexer over an in-memory note source into a NoteIndex stored in a temporary
 * SQLite-style file. The tests check the sync reports, project-scoped search, retrieval through
 * NoteKnowledge, pruning of deleted notes, tolerance of unreadable notes, failure to open the
 * index, and the id in the front matter of a pinned note. Each test gets a fresh file, which
 * tearDown closes and deletes.
 */
package com.dortanex.core.notes

import java.io.File
import java.io.FileNotFoundException
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NoteIndexerTest {
    /**
     * The fields run in order: the index opens on the temp file before the indexer is built on top
     * of it.
     */
    private val file = File.createTempFile("notes", ".db")
    private val index = NoteIndex.open(file.path)
    private val source = MapSource()
    private val indexer = NoteIndexer(source, index, ZoneOffset.UTC) { 0L }

    @After
    fun tearDown() {
        index.close()
        file.delete()
    }

    @Test
    fun syncIndexesSearchesRetrievesAndPrunes() = runBlocking {
        source.put(
            "chantier", "compte-rendu.md", 1_000L,
            "---\ntitre: Réunion chantier\ndate: 2024-05-02\nmots_cles: [toiture, devis]\n---\nLe couvreur passera mardi pour la toiture.",
        )
        source.put("perso", "courses.md", 2_000L, "Acheter du pain.")

        // The first sync sees both notes and adds them both.
        assertEquals(IndexReport(2, 2, 0, 0, 0, 2, 0, 0), indexer.sync())

        // Search is limited to the given projects; the title comes from the front matter's titre
        // field, and the path is project/path.
        val hit = index.search("toiture", setOf("chantier")).single()
        assertEquals("Réunion chantier" to "chantier/compte-rendu.md", hit.title to hit.path)
        assertEquals(emptyList<NoteHit>(), index.search("toiture", setOf("perso")))

        // The retrieved extract is the note's body only, without its front-matter block.
        val extract = NoteKnowledge(index, { setOf("chantier") }, { RetrievalBudget.LOCAL })
            .retrieve("Quand passe le couvreur pour la toiture ?")
            .single()
        assertEquals("Le couvreur passera mardi pour la toiture.", extract.text)

        // Unchanged size and date: the note is not read again.
        source.notes.remove("perso/courses.md")
        // The second sync sees only the remaining note and leaves it alone, while the note that
        // vanished from the source is removed from the index.
        assertEquals(IndexReport(1, 0, 0, 1, 1, 0, 0, 0), indexer.sync())
        assertEquals(listOf("chantier/compte-rendu.md"), index.all().map { it.path })
    }

    @Test
    fun unreadableNoteIsCountedAndTheOthersStillIndexed() {
        source.put("p", "ok.md", 1L, "Texte lisible.")
        source.put("p", "perdu.md", 1L, "")
        // Marking the path makes read throw FileNotFoundException for that note only.
        source.unreadable += "p/perdu.md"

        val report = indexer.sync("p")

        // The failure of one note is counted, and the other note is still added.
        assertEquals(1 to 1, report.added to report.failed)
        assertEquals(listOf("p/ok.md"), index.all().map { it.path })
    }

    @Test
    fun anIndexThatCannotBeOpenedIsUnavailable() {
        // The path goes through directories that do not exist, so opening must fail with
        // IndexUnavailableException.
        assertThrows(IndexUnavailableException::class.java) { NoteIndex.open(File(file.path + ".d/absent/notes.db").path) }
    }

    @Test
    fun aPinnedNoteKeepsItsIdInTheFrontMatter() {
        val note = StarredNote.build("chantier", "Quand passe le couvreur ?", "Mardi.", 0L, ZoneOffset.UTC)
        assertTrue(note.content, "id" in NoteFrontMatter.parse(note.content).fields)
    }

    /**
     * Notes are keyed by "project/path", with the size taken from the text length; LinkedHashMap
     * keeps listNotes in insertion order.
     */
    private class MapSource : NoteSource {
        val notes = LinkedHashMap<String, Pair<SourceNote, String>>()
        val unreadable = mutableSetOf<String>()

        fun put(project: String, path: String, modified: Long, text: String) {
            val note = SourceNote(project, path, text.length.toLong(), modified, "$project/$path")
            notes[note.path] = note to text
        }

        override fun listNotes(): List<SourceNote> = notes.values.map { it.first }

        /**
         * Paths listed in unreadable throw before the map is read; any other path must already
         * have been added through put.
         */
        override fun read(note: SourceNote): String {
            if (note.path in unreadable) throw FileNotFoundException(note.path)
            return notes.getValue(note.path).second
        }
    }
}
