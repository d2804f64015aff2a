package com.dortanex.core.notes

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver

/**
 * L'index local SQLite + FTS5 des notes. Le tokenizer est `unicode61 remove_diacritics 2`.
 *
 * Concurrence : toutes les lectures/écritures passent par des méthodes `@Synchronized`
 * sur la même connexion.
 *
 * Cycle de vie :
 *  - ouverture (PRAGMA, création du schéma) dans [Companion.open] : toute erreur y devient
 *    [IndexUnavailableException] ;
 *  - une erreur SQL après ouverture se propage pour l'opération en cours.
 */
class NoteIndex private constructor(
    private val connection: SQLiteConnection,
) : AutoCloseable {

    @Synchronized
    override fun close() {
        connection.close()
    }

    /** Empreintes des notes indexées, clé = path. */
    @Synchronized
    fun states(): Map<String, NoteState> {
        val result = HashMap<String, NoteState>()
        query("SELECT path, size, modified, content_hash FROM notes") { row ->
            result[row.getText(0)] = NoteState(row.getLong(1), row.getLong(2), row.getText(3))
        }
        return result
    }

    /**
     * Écrit une note (par path). Si l'id est déjà porté par un autre path, le path sert
     * d'id. Renvoie `true` si la note a été insérée, `false` pour une mise à jour.
     */
    @Synchronized
    fun upsert(note: NoteRecord): Boolean = inTransaction {
        val existingId = scalarText("SELECT id FROM notes WHERE path = ?", note.path)
        val owner = scalarText("SELECT path FROM notes WHERE id = ?", note.id)
        // The id column is UNIQUE, so if another path already holds note.id, the path becomes the
        // id. Example: id "a" held by "x.md"; upserting "y.md" with id "a" stores id "y.md".
        val id = if (owner != null && owner != note.path) note.path else note.id
        if (existingId == null) {
            exec(
                "INSERT INTO notes(id, project_id, path, title, type, date, keywords, body, " +
                    "content_hash, size, modified) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
            ) { bindNote(it, note, id) }
            true
        } else {
            exec(
                "UPDATE notes SET id=?, project_id=?, path=?, title=?, type=?, date=?, " +
                    "keywords=?, body=?, content_hash=?, size=?, modified=? WHERE path=?",
            ) {
                bindNote(it, note, id)
                // bindNote fills parameters 1 to 11; the 12th is the WHERE path, so the row is
                // matched on the incoming path.
                it.bindText(12, note.path)
            }
            false
        }
    }

    /** Rafraîchit une empreinte sans toucher au contenu ; le trigger de mise à jour recalcule la ligne FTS. */
    @Synchronized
    fun touch(path: String, size: Long, modified: Long) {
        exec("UPDATE notes SET size=?, modified=? WHERE path=?") {
            it.bindLong(1, size)
            it.bindLong(2, modified)
            it.bindText(3, path)
        }
    }

    /** Supprime une note ; renvoie `true` si elle existait (les chunks partent en cascade, le trigger FTS retire la ligne). */
    @Synchronized
    fun delete(path: String): Boolean = inTransaction {
        // Existence is checked in the same transaction as the delete, so the result matches what
        // was removed.
        val existed = scalarText("SELECT id FROM notes WHERE path = ?", path) != null
        exec("DELETE FROM notes WHERE path = ?") { it.bindText(1, path) }
        existed
    }

    /** Vide les notes ET les chunks. */
    @Synchronized
    fun clear(): Unit = inTransaction {
        // Chunks are deleted explicitly rather than through the cascade, and both deletes commit
        // or roll back together.
        exec("DELETE FROM note_chunks") {}
        exec("DELETE FROM notes") {}
    }

    @Synchronized
    fun count(): Int = (scalarText("SELECT count(*) FROM notes") ?: "0").toInt()

    /** Toutes les notes, triées par path. */
    @Synchronized
    fun all(): List<NoteRecord> {
        val result = mutableListOf<NoteRecord>()
        query(
            "SELECT id, project_id, path, title, type, date, keywords, body, content_hash, " +
                "size, modified FROM notes ORDER BY path",
        ) { row ->
            result += NoteRecord(
                id = row.getText(0),
                projectId = row.getText(1),
                path = row.getText(2),
                title = row.getText(3),
                type = row.getText(4),
                date = row.getText(5),
                keywords = row.getText(6),
                body = row.getText(7),
                contentHash = row.getText(8),
                size = row.getLong(9),
                modified = row.getLong(10),
            )
        }
        return result
    }

    /** Lignes dans l'index FTS. */
    @Synchronized
    fun ftsDocCount(): Int = (scalarText("SELECT count(*) FROM notes_fts_docsize") ?: "0").toInt()

    /** Contrôle d'intégrité de l'index FTS : `false` si SQLite signale une incohérence. */
    @Synchronized
    fun ftsIntegrityOk(): Boolean = runCatching {
        // SQLite raises an error when the index and its content disagree. Any exception here,
        // including unrelated ones, yields false.
        exec("INSERT INTO notes_fts(notes_fts, rank) VALUES('integrity-check', 1)") {}
    }.isSuccess

    /**
     * Recherche BM25 sur le texte libre de l'utilisateur, bornée aux projets donnés.
     * Tri : colonne rank (bm25(notes_fts, 5, 3, 1) : poids titre>mots-clés>corps ; renvoyé
     * inversé pour que « plus c'est haut, mieux c'est »).
     */
    @Synchronized
    fun search(userText: String, projects: Set<String>, limit: Int = 10): List<NoteHit> =
        searchMatch(FtsQuery.fromUserText(userText), projects, limit)

    /**
     * Exécute une requête FTS5 déjà construite. Renvoie une liste vide si la requête est
     * vide, sans projet, ou si la limite n'est pas positive.
     */
    private fun searchMatch(match: String, projects: Set<String>, limit: Int): List<NoteHit> {
        // An empty project set would also produce "IN ()", which SQLite rejects, so it returns
        // early.
        if (match.isEmpty() || projects.isEmpty() || limit <= 0) return emptyList()
        // Un placeholder par projet : les valeurs sont liées, jamais concaténées.
        val placeholders = projects.joinToString(",") { "?" }
        val result = mutableListOf<NoteHit>()
        // snippet column 2 is body, cut to about 16 tokens with matches wrapped in [ ].
        val sql =
            "SELECT n.id, n.project_id, n.path, n.title, n.type, n.date, " +
                "snippet(notes_fts, 2, '[', ']', '…', 16), bm25(notes_fts, 5.0, 3.0, 1.0) AS rank " +
                "FROM notes_fts JOIN notes n ON n.rid = notes_fts.rowid " +
                "WHERE notes_fts MATCH ? AND n.project_id IN ($placeholders) " +
                "ORDER BY rank LIMIT ?"
        connection.prepare(sql).use { st ->
            st.bindText(1, match)
            // Parameter 1 is the MATCH text, so projects take 2..n+1 and the limit comes right
            // after. Example: 3 projects bind 2, 3, 4, and the limit goes to 5.
            projects.forEachIndexed { index, projectId -> st.bindText(index + 2, projectId) }
            st.bindLong(projects.size + 2, limit.toLong())
            while (st.step()) {
                // bm25 ranks better matches lower (more negative), so the score is negated to make
                // higher mean better.
                result += NoteHit(
                    id = st.getText(0),
                    projectId = st.getText(1),
                    path = st.getText(2),
                    title = st.getText(3),
                    type = st.getText(4),
                    date = st.getText(5),
                    snippet = st.getText(6),
                    score = -st.getDouble(7),
                )
            }
        }
        return result
    }

    /** Texte intégral d'une note par path ; `null` si absente. */
    @Synchronized
    fun bodyOf(path: String): String? =
        scalarText("SELECT body FROM notes WHERE path = ?", path)

    /** Recherche BM25 sur une question brute, bornée aux projets donnés. */
    @Synchronized
    fun searchQuestion(question: String, projects: Set<String>, limit: Int = 10): List<NoteHit> =
        searchMatch(FtsQuery.fromQuestion(question), projects, limit)

    private fun bindNote(st: SQLiteStatement, note: NoteRecord, id: String) {
        st.bindText(1, id)
        st.bindText(2, note.projectId)
        st.bindText(3, note.path)
        st.bindText(4, note.title)
        st.bindText(5, note.type)
        st.bindText(6, note.date)
        st.bindText(7, note.keywords)
        st.bindText(8, note.body)
        st.bindText(9, note.contentHash)
        st.bindLong(10, note.size)
        st.bindLong(11, note.modified)
    }

    private fun exec(sql: String, bind: (SQLiteStatement) -> Unit) {
        connection.prepare(sql).use { st ->
            bind(st)
            st.step()
        }
    }

    private fun query(sql: String, row: (SQLiteStatement) -> Unit) {
        connection.prepare(sql).use { st ->
            while (st.step()) row(st)
        }
    }

    private fun scalarText(sql: String, arg: String? = null): String? =
        connection.prepare(sql).use { st ->
            if (arg != null) st.bindText(1, arg)
            // Returns null both for no row and for a SQL NULL; count() reads null as "0".
            if (st.step() && !st.isNull(0)) st.getText(0) else null
        }

    private fun <T> inTransaction(block: () -> T): T {
        // IMMEDIATE takes the write lock up front, so the reads and writes inside the block see
        // one consistent state.
        connection.prepare("BEGIN IMMEDIATE").use { it.step() }
        return try {
            val result = block()
            connection.prepare("COMMIT").use { it.step() }
            result
        } catch (throwable: Throwable) {
            // A failing ROLLBACK is ignored so the caller gets the original error.
            runCatching { connection.prepare("ROLLBACK").use { it.step() } }
            throw throwable
        }
    }

    private fun prepareSchema() {
        // Read before any change. A new database reports 0, which differs from SCHEMA_VERSION, so
        // the schema is built.
        val version = scalarText("PRAGMA user_version")?.toInt() ?: 0
        exec("PRAGMA foreign_keys = ON") {} // les ON DELETE CASCADE (chunks) en dépendent
        if (version != SCHEMA_VERSION) {
            // Version différente : on repart d'un schéma vide.
            for (table in listOf("note_chunks", "notes_fts", "notes")) {
                // note_chunks goes first because it references notes. notes_fts goes before notes,
                // whose rows it indexes.
                exec("DROP TABLE IF EXISTS $table") {}
            }
        }
        // rid is the rowid alias that notes_fts uses as content_rowid. The search joins on it, and
        // it does not change when an update rewrites id or path.
        exec("CREATE TABLE IF NOT EXISTS notes(" +
            "rid INTEGER PRIMARY KEY, " +
            "id TEXT NOT NULL UNIQUE, " +
            "project_id TEXT NOT NULL, " +
            "path TEXT NOT NULL UNIQUE, " +
            "title TEXT NOT NULL, " +
            "type TEXT NOT NULL, " +
            "date TEXT NOT NULL, " +
            "keywords TEXT NOT NULL DEFAULT '', " +
            "body TEXT NOT NULL, " +
            "content_hash TEXT NOT NULL, " +
            "size INTEGER NOT NULL, " +
            "modified INTEGER NOT NULL)") {}
        exec("CREATE INDEX IF NOT EXISTS notes_project ON notes(project_id)") {}
        exec("CREATE VIRTUAL TABLE IF NOT EXISTS notes_fts USING fts5(" +
            "title, keywords, body, " +
            "content='notes', content_rowid='rid', " +
            "tokenize='unicode61 remove_diacritics 2')") {}
        // Triggers de synchronisation : la table notes reste la source du contenu FTS.
        exec("CREATE TRIGGER IF NOT EXISTS notes_ai AFTER INSERT ON notes BEGIN " +
            "INSERT INTO notes_fts(rowid, title, keywords, body) " +
            "VALUES (new.rid, new.title, new.keywords, new.body); END") {}
        // notes_fts uses notes as its external content, so removing a row needs the old column
        // values to take its tokens out of the index.
        exec("CREATE TRIGGER IF NOT EXISTS notes_ad AFTER DELETE ON notes BEGIN " +
            "INSERT INTO notes_fts(notes_fts, rowid, title, keywords, body) " +
            "VALUES ('delete', old.rid, old.title, old.keywords, old.body); END") {}
        // Every UPDATE on notes fires this, even one that only changes size or modified; the FTS
        // row is removed and re-added with the same text.
        exec("CREATE TRIGGER IF NOT EXISTS notes_au AFTER UPDATE ON notes BEGIN " +
            "INSERT INTO notes_fts(notes_fts, rowid, title, keywords, body) " +
            "VALUES ('delete', old.rid, old.title, old.keywords, old.body); " +
            "INSERT INTO notes_fts(rowid, title, keywords, body) " +
            "VALUES (new.rid, new.title, new.keywords, new.body); END") {}
        exec("CREATE TABLE IF NOT EXISTS note_chunks(" +
            "id INTEGER PRIMARY KEY, " +
            "note_id TEXT NOT NULL REFERENCES notes(id) ON DELETE CASCADE, " +
            "project_id TEXT NOT NULL, " +
            "text TEXT NOT NULL, " +
            "embedding BLOB, dim INTEGER, model_id TEXT)") {}
        // The version is written last. If preparation stops partway, the stored version stays
        // different, and the next open rebuilds again.
        exec("PRAGMA user_version = $SCHEMA_VERSION") {}
    }

    companion object {
        /** Version du schéma, rangée dans PRAGMA user_version. */
        const val SCHEMA_VERSION = 1

        /**
         * Ouvre (ou crée) l'index au chemin donné. En cas d'échec, la connexion est fermée
         * et l'erreur devient [IndexUnavailableException].
         */
        @Throws(IndexUnavailableException::class)
        fun open(path: String, driver: SQLiteDriver = BundledSQLiteDriver()): NoteIndex {
            val connection = try {
                driver.open(path)
            } catch (error: Throwable) {
                throw IndexUnavailableException("Index des notes inutilisable : ${error.message}", error)
            }
            try {
                val index = NoteIndex(connection)
                index.prepareSchema()
                return index
            } catch (error: Throwable) {
                // A close failure is ignored so the original error is the one reported.
                runCatching { connection.close() }
                // An IndexUnavailableException is rethrown as is, so it is not wrapped twice.
                if (error is IndexUnavailableException) throw error
                throw IndexUnavailableException("Index des notes inutilisable : ${error.message}", error)
            }
        }
    }
}
