/*
 * Builds a plain-text diagnostic of the note index, returned to the caller and also copied to a
 * file when possible. The index steps run only when a note source is given, in a fixed order: time
 * the listing, rebuild, sync, read every indexed note, then time a trial search. Rebuild and sync
 * run on the same indexer, so sync sees the state that rebuild just left. Any failure in those
 * steps becomes a single line, and the rest of the report is kept.
 */
package com.dortanex.android.notes

import android.content.Context
import android.os.Build
import com.dortanex.core.notes.IndexSelfTest
import com.dortanex.core.notes.NoteIndexer
import com.dortanex.core.notes.NoteRecord
import com.dortanex.core.notes.NoteSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rapport de diagnostic de l'index des notes : test de SQLite et FTS5, temps du listing,
 * résultat de la reconstruction et d'une synchronisation sans changement, notes par projet,
 * taille de la base et temps d'une recherche d'essai. Le rapport est aussi écrit dans
 * index-report.txt quand le stockage externe de l'application est disponible.
 */
object NoteIndexDiagnostic {
    fun run(context: Context, source: NoteSource?, query: String, applicationId: String = "monapp"): String {
        val out = StringBuilder()
        out.line("Diagnostic de l'index des notes")
        out.line(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date()))
        out.line("Téléphone : ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ABI ${Build.SUPPORTED_ABIS.firstOrNull()}")
        out.line()

        out.line("1. SQLite embarqué et FTS5")
        for (line in IndexSelfTest.run().lines) out.line(line)
        out.line()

        out.line("2. Index sur les dossiers de projets")
        if (source == null) {
            out.line("Aucun dossier de travail choisi : étape ignorée.")
        } else {
            try {
                val databaseFile = NoteIndexFiles.database(context, applicationId)
                // The holder returns null for an application whose opening already failed, so that
                // case is turned into an exception here and reported by the catch below.
                val index = NoteIndexHolder.get(context, applicationId)
                    ?: throw IllegalStateException("SQLite/FTS5 indisponible")
                val indexer = NoteIndexer(source, index)

                var t = System.nanoTime()
                val fileCount = source.listNotes().size
                // Integer division truncates, so 1 999 999 ns prints as 1 ms.
                val listMs = (System.nanoTime() - t) / 1_000_000
                out.line("Listing seul (DocumentsContract) : $fileCount fichier(s) .md en $listMs ms")

                val rebuild = indexer.rebuild()
                out.line("Reconstruction complète : $rebuild")

                // Runs straight after the rebuild, which is why the report labels it as a sync
                // with no changes.
                val sync = indexer.sync()
                out.line("Synchronisation sans changement : $sync")

                val indexedNotes = index.all()
                out.line("Notes indexées : ${indexedNotes.size} (FTS5 : ${index.ftsDocCount()}, cohérence : ${if (index.ftsIntegrityOk()) "OK" else "ÉCHEC"})")
                val perProject = indexedNotes.groupBy { it.projectId }
                // Sorting by project id gives the per-project lines a stable order between
                // reports.
                for ((project, notes) in perProject.toSortedMap()) {
                    out.line("  $project : ${notes.size} note(s), ${notes.sumOf { it.body.length }} caractères")
                }
                val size = databaseFile.length()
                // Division truncates, and a missing file gives length 0, so this prints 0 Ko.
                out.line("Taille de la base de l'application : ${size / 1024} Ko")
                out.line()

                out.line("3. Recherche d'essai")
                if (query.isBlank()) {
                    out.line("Aucun mot saisi.")
                } else {
                    // Searches every project that has indexed notes, and the trial search asks for
                    // at most 5 hits.
                    val projectIds = indexedNotes.map { it.projectId }.toSet()
                    t = System.nanoTime()
                    val hits = index.search(query, projectIds, 5)
                    val searchMs = (System.nanoTime() - t) / 1_000_000.0

                    // Temps moyen sur 20 recherches répétées.
                    t = System.nanoTime()
                    repeat(20) { index.search(query, projectIds, 5) }
                    // Average of the 20 repeats only, excluding the first search: for example, 50
                    // ms in total gives 2.50 ms.
                    val avgMs = (System.nanoTime() - t) / 1_000_000.0 / 20

                    out.line("« %s » dans tous les projets : %d résultat(s), 1re recherche %.1f ms, moyenne sur 20 : %.2f ms".format(Locale.ROOT, query, hits.size, searchMs, avgMs))
                    for (h in hits) {
                        out.line("  [${h.projectId}] ${h.title} — ${h.snippet.replace('\n', ' ')}")
                    }
                }
            } catch (e: Throwable) {
                // Catching Throwable means a failed step still returns a report holding everything
                // written before it.
                out.line("ÉCHEC : ${e.javaClass.simpleName} ${e.message}")
            }
        }

        val report = out.toString()
        try {
            // A null external directory skips the file, and write errors are ignored, so the
            // report is returned either way.
            context.getExternalFilesDir(null)?.let { File(it, "index-report.txt").writeText(report) }
        } catch (_: Throwable) {
        }
        return report
    }

    /**
     * With no argument it appends only a newline, which gives the blank lines between sections.
     */
    private fun StringBuilder.line(text: String = ""): StringBuilder = append(text).append('\n')
}
