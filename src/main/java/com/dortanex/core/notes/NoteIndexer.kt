package com.dortanex.core.notes

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.time.ZoneId

/**
 * Rend l'index **fidèle** à la source ([NoteSource]) : tout ce qui change côté fichiers est
 * repris (ajout, modification, suppression). Rejouable à volonté.
 *
 * Synchronisation incrémentale à deux niveaux, du moins cher au plus sûr :
 * 1. métadonnées (taille, date) **inchangées** → ignorée **sans lecture disque** ;
 * 2. sinon on lit, et si l'empreinte **du contenu** est aussi inchangée → la date est
 *    rafraîchie, **pas de réinsertion**.
 */
class NoteIndexer(
    private val source: NoteSource,
    private val index: NoteIndex,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /** Synchronise tout l'index, ou seulement un [project]. */
    @Throws(NoSuchAlgorithmException::class)
    fun sync(project: String? = null): IndexReport {
        val started = clock()

        val notes = (if (project == null) source.listNotes() else source.listNotes(project))
            .filter { NotePaths.isIndexable(it.relativePath) }

        val stored = index.states().let { all -> if (project == null) all else all.filterKeys { it.startsWith("$project/") } }

        var added = 0
        var updated = 0
        var unchanged = 0
        var read = 0
        var failed = 0

        for (note in notes) {
            val prior = stored[note.path]

            // Niveau 1 — métadonnées identiques : fichier réputé inchangé, et on ne le lit pas.
            // On exige une date de modification connue : sans date fiable, pas de raccourci.
            val reliable = note.lastModified != 0L
            if (prior != null &&
                reliable &&
                prior.size == note.size &&
                prior.modified == note.lastModified
            ) {
                unchanged++
                continue
            }

            // Le fichier a bougé : on doit le lire pour décider. Un fichier illisible
            // (disparu le temps de la lecture…) n'interrompt jamais la synchronisation
            // des autres — il est compté et repris au prochain tour.
            val text = try {
                source.read(note)
            } catch (e: Exception) {
                failed++
                continue
            }
            read++
            val hash = sha256(text)

            when {
                // Contenu identique à ce qu'on connaît : une simple date qui a bougé. On
                // rafraîchit la date SANS réinsérer.
                prior != null && prior.contentHash == hash -> {
                    index.touch(note.path, note.size, note.lastModified)
                    unchanged++
                }
                index.upsert(toRecord(note, text, hash)) -> added++
                else -> updated++
            }
        }

        // Le balayage va dans les deux sens : on retire de l'index les chemins disparus de
        // la source.
        val present = notes.mapTo(HashSet()) { it.path }
        var pruned = 0
        for (path in stored.keys) {
            if (path !in present && index.delete(path)) pruned++
        }

        return IndexReport(
            notes.size,
            added,
            updated,
            unchanged,
            pruned,
            read,
            failed,
            clock() - started,
        )
    }

    /** Reconstruit entièrement l'index : une suppression puis une resynchronisation complète. */
    @Throws(NoSuchAlgorithmException::class)
    fun rebuild(): IndexReport {
        index.clear()
        return sync()
    }

    /**
     * Construit l'enregistrement d'index. Les métadonnées sont **préférées** aux
     * déductions du nom de fichier : le nom n'est qu'un repli.
     */
    internal fun toRecord(file: SourceNote, text: String, hash: String): NoteRecord {
        val meta = NoteFrontMatter.parse(text)
        val fallbackTitle = file.relativePath.substringAfterLast('/').substringBeforeLast('.')
        val fallbackDate = Instant.ofEpochMilli(file.lastModified.coerceAtLeast(0L))
            .atZone(zone)
            .toLocalDate()
            .toString()

        return NoteRecord(
            id = meta.scalar("") ?: file.path,
            projectId = file.projectId,
            path = file.path,
            title = meta.scalar("sujet") ?: meta.scalar("titre") ?: meta.scalar("title") ?: fallbackTitle,
            type = meta.scalar("type") ?: "note",
            date = meta.scalar("date")?.take(10)?.takeIf { DATE.matches(it) } ?: fallbackDate,
            keywords = (meta.list("mots_cles") + meta.list("keywords")).joinToString(" "),
            body = meta.body,
            contentHash = hash,
            size = file.size,
            modified = file.lastModified,
        )
    }

    private companion object {
        val DATE = Regex("")

        /** Empreinte SHA-256 du texte (UTF-8), mise en forme octet par octet. */
        @Throws(NoSuchAlgorithmException::class)
        fun sha256(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "".format(it) }
        }
    }
}
