/*
 * Stores the app's data under a user-chosen Storage Access Framework tree. A monapp folder holds
 * documents (one subfolder per project, with a projet.md summary and a discussions folder),
 * webpages and a database copy. A shared _skills folder sits at the tree root. Paths are
 * slash-separated strings relative to monapp, or to the selected root for skills, and the resolve
 * helpers walk them one DocumentFile lookup at a time, creating missing folders or files on
 * request. Reads and writes go through the ContentResolver, and most I/O failures become null,
 * false or an empty list. ensureStructure seeds the default folders, pages, skills and a first
 * project.
 */
package com.dortanex.android.project

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import com.dortanex.core.DefaultSkills
import com.dortanex.core.ProjectAsset
import com.dortanex.core.ProjectImage
import com.dortanex.core.ProjectMarkdown
import com.dortanex.core.ProjectPaths
import com.dortanex.core.SkillCatalog
import com.dortanex.core.StoredConversation
import com.dortanex.core.notes.NoteSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProappliStorage(context: Context, treeUri: Uri) {
    companion object {
        /**
         * Project name used when documents has no project folder yet, and when saveDiscussion
         * receives a blank project name.
         */
        const val DEFAULT_PROJECT = "projet1"
        /**
         * Resolved against the selected tree root rather than monapp, so the skills folder sits
         * beside monapp, not inside it.
         */
        const val SKILLS_DIR_NAME = "_skills"
        private const val DATABASE_DIR = "database"
        private const val DATABASE_FILE = "database.sqlite"
        /**
         * Name the current database file takes when writeDatabaseSnapshot replaces it;
         * copyDatabaseSnapshotTo reads it when database.sqlite is missing.
         */
        private const val DATABASE_BACKUP = "database.sqlite.previous"
        /**
         * readSkill accepts an id only when it fully matches this pattern, before the id is used
         * as a file name under the skills folder.
         */
        private val SKILL_ID = Regex("")
        /**
         * Starter page that ensureDefaults writes to webpages/index.html only when that file is
         * absent; it links the stylesheet and script seeded next to it.
         */
        private const val DEFAULT_PAGE = """<!DOCTYPE html>
<html lang="fr">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1">
  <title>Proappli</title>
  <link rel="stylesheet" href="styles.css">
</head>
<body>
  <h1>Bienvenue dans Proappli</h1>
  <p>Cette page vit dans <code>webpages/</code>. Modifiez-la dans l'application
    ou demandez à l'assistant de le faire.</p>
  <p>Les images se placent dans <code>images/</code> :
    <code>&lt;img src="/images/photo.jpg"&gt;</code>.</p>
  <script src="script.js"></script>
</body>
</html>"""
        private const val DEFAULT_STYLESHEET = """:root { color-scheme: light dark; }
body {
  font-family: system-ui, sans-serif;
  margin: 0;
  padding: 16px;
  line-height: 1.5;
}"""
        private const val DEFAULT_SCRIPT = "// Script partage par les pages du dossier webpages/.\n"
    }

    /**
     * Only the application context is kept, so the instance does not hold on to the shorter-lived
     * context passed in.
     */
    private val appContext = context.applicationContext
    private val resolver = appContext.contentResolver
    /**
     * Construction throws IllegalStateException through error() when the tree URI yields no
     * DocumentFile.
     */
    private val selectedRoot = DocumentFile.fromTreeUri(context.applicationContext, treeUri)
        ?: error("Dossier choisi inaccessible")
    /**
     * Reuses an existing monapp directory. If the name is missing or belongs to a file, takeIf
     * rejects it and createDirectory is tried. A null result then aborts construction.
     */
    private val appRoot = child(selectedRoot, "monapp")?.takeIf { it.isDirectory }
        ?: selectedRoot.createDirectory("monapp")
        ?: error("Impossible de créer le dossier monapp")

    /**
     * Each step looks for existing entries before creating any, so repeated calls only fill in
     * what is missing. The default project and its template are written only when documents has no
     * subfolder.
     */
    fun ensureStructure() {
        directory(appRoot, "documents")
        directory(appRoot, "images")
        directory(appRoot, "webpages")
        ensureDefaults()
        ensureSkillsStructure()
        // listProjects counts directories only, so stray files inside documents do not stop the
        // default project from being created.
        if (listProjects().isEmpty()) {
            ensureProject(DEFAULT_PROJECT)
            writeProjectMarkdown(DEFAULT_PROJECT, ProjectMarkdown.template(DEFAULT_PROJECT))
        }
    }

    /**
     * directory() creates documents when it is absent, so null means the name is taken by a
     * non-directory or creation failed.
     */
    fun noteSource(): NoteSource? {
        val documents = directory(appRoot, "documents") ?: return null
        return SafNoteSource(appContext, documents.uri)
    }

    /**
     * Project names are the directory names under documents, sorted case-insensitively. Nameless
     * entries are dropped, and documents is created if it is missing.
     */
    fun listProjects(): List<String> =
        children(directory(appRoot, "documents"))
            .filter { it.isDirectory }
            .mapNotNull { it.name }
            .sortedBy { it.lowercase() }

    /**
     * Builds the project folder chain and its discussions folder and moves any legacy images. It
     * then fills projet.md with the template only when the file is empty, so an existing summary
     * keeps its content.
     */
    fun ensureProject(name: String) {
        val project = resolveDirectory("documents/$name", create = true) ?: return
        directory(project, "discussions")
        migrateLegacyImages(name)
        val file = resolveFile("documents/$name/projet.md", create = true)
        if (file != null && file.length() == 0L) writeText(file, ProjectMarkdown.template(name))
    }

    // Deplace les images de l'ancien dossier images/<projet>/ vers le dossier d'images du projet,
    // en renommant en cas de conflit de nom.
    private fun migrateLegacyImages(name: String) {
        // Returns early when the old images/<name> folder is absent, so the new images folder is
        // created here only if there is something to move.
        val oldDir = resolveDirectory("images/$name", create = false) ?: return
        val newDir = resolveDirectory(ProjectPaths.imagesDir(name), create = true) ?: return
        val files = children(oldDir).filter { it.isFile }
        if (files.isEmpty()) return
        // Lowercased names make the collision check case-insensitive; each migrated name is added
        // once its copy succeeds.
        val taken = children(newDir).mapNotNull { it.name?.lowercase() }.toMutableSet()
        files.forEach { file ->
            val original = file.name ?: return@forEach
            var candidate = original
            var n = 2
            // The suffix is always rebuilt from the original name. Example: with photo.jpg and
            // photo-2.jpg taken, the loop tries photo-2.jpg, then settles on photo-3.jpg. A name
            // such as .hidden has its dot at index 0 and becomes .hidden-2.
            while (candidate.lowercase() in taken) {
                val dot = original.lastIndexOf('.')
                candidate = if (dot > 0) {
                    "${original.substring(0, dot)}-$n${original.substring(dot)}"
                } else {
                    "$original-$n"
                }
                n++
            }
            val ok = runCatching {
                // createFile can return a document whose name differs from the request. A rename
                // is then attempted and the child is looked up again, falling back to the created
                // document.
                val target = newDir.createFile(mimeType(candidate), candidate) ?: return@runCatching false
                val actual = if (target.name != candidate && target.renameTo(candidate)) {
                    child(newDir, candidate)?.takeIf { it.isFile } ?: target
                } else {
                    target
                }
                // The copy counts as done only when both streams open; any exception also gives
                // false.
                resolver.openInputStream(file.uri)?.use { input ->
                    resolver.openOutputStream(actual.uri, "")?.use { output ->
                        input.copyTo(output)
                    } != null
                } == true
            }.getOrDefault(false)
            // The legacy file is deleted only after a successful copy, so a failed copy leaves it
            // in place for a later call.
            if (ok) {
                runCatching { file.delete() }
                taken += candidate.lowercase()
            }
        }
    }

    /**
     * Renames the project folder and any legacy images/<from> folder. Both renames run whatever
     * the other's outcome, and true is returned only when both succeed.
     */
    fun renameProject(from: String, to: String): Boolean {
        val source = resolveDirectory("documents/$from", create = false) ?: return false
        // L'ancien dossier images/<projet>/ est renomme lui aussi s'il existe.
        val legacyImages = resolveDirectory("images/$from", create = false)
        val imagesRenamed = if (legacyImages != null) {
            runCatching { legacyImages.renameTo(to) }.getOrDefault(false)
        } else {
            true
        }
        val renamed = runCatching { source.renameTo(to) }.getOrDefault(false)
        return renamed && imagesRenamed
    }

    /**
     * Deletion of the legacy images folder is attempted but its result is ignored; the return
     * value reflects only the project folder.
     */
    fun deleteProject(name: String): Boolean {
        val project = resolveDirectory("documents/$name", create = false) ?: return false
        // L'ancien dossier images/<projet>/ est supprime lui aussi s'il existe.
        val legacyImages = resolveDirectory("images/$name", create = false)
        if (legacyImages != null) runCatching { legacyImages.delete() }
        return runCatching { project.delete() }.getOrDefault(false)
    }

    /**
     * A missing or unreadable projet.md gives an empty string rather than null.
     */
    fun readProjectMarkdown(project: String): String =
        readText("documents/$project/projet.md").orEmpty()

    fun writeProjectMarkdown(project: String, content: String) {
        writeFile("documents/$project/projet.md", content)
    }

    /**
     * Walks the project folder recursively, skipping any directory named discussions or images at
     * every depth. Each file whose extension is in DOCUMENT_EXTENSIONS has its full text loaded,
     * and results are sorted by lowercase path.
     */
    fun listAssets(project: String): List<ProjectAsset> {
        val assets = mutableListOf<ProjectAsset>()
        collect(
            directory = resolveDirectory("documents/$project", create = false),
            basePath = "documents/$project",
            extensions = ProjectPaths.DOCUMENT_EXTENSIONS,
            skipDirs = setOf("discussions", "images"),
            skipRootName = null,
            out = assets
        )
        return assets.sortedBy { it.path.lowercase() }
    }

    /**
     * Same walk over webpages with no excluded folders. Because create is false here, a missing
     * webpages folder gives an empty list.
     */
    fun listWebpages(): List<ProjectAsset> {
        val assets = mutableListOf<ProjectAsset>()
        collect(
            directory = directory(appRoot, "webpages", create = false),
            basePath = "webpages",
            extensions = ProjectPaths.TEXT_EXTENSIONS,
            skipDirs = emptySet(),
            skipRootName = null,
            out = assets
        )
        return assets.sortedBy { it.path.lowercase() }
    }

    /**
     * Lists only the direct files of the project images folder that ProjectPaths.isImage accepts,
     * as imagesDir/name paths. A missing folder returns an empty list and is not created.
     */
    fun listImages(project: String): List<ProjectImage> {
        val basePath = ProjectPaths.imagesDir(project)
        val dir = resolveDirectory(basePath, create = false) ?: return emptyList()
        return children(dir)
            .filter { it.isFile }
            .mapNotNull { file ->
                val fileName = file.name ?: return@mapNotNull null
                if (!ProjectPaths.isImage(fileName)) return@mapNotNull null
                ProjectImage("$basePath/$fileName", fileName)
            }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * Copies each picked URI into the project images folder and returns the relative paths of the
     * copies that succeeded, in input order.
     */
    fun importImages(project: String, sources: List<Uri>): List<String> {
        val basePath = ProjectPaths.imagesDir(project)
        val dir = resolveDirectory(basePath, create = true) ?: return emptyList()
        val taken = children(dir).mapNotNull { it.name?.lowercase() }.toMutableSet()
        val imported = mutableListOf<String>()
        sources.forEach { source ->
            val original = displayName(source) ?: "image"
            val extension = ProjectPaths.extension(original)
                .lowercase()
                .ifEmpty { imageExtension(resolver.getType(source)) }
            // Sources whose extension is not an accepted image extension are skipped silently.
            if (extension !in ProjectPaths.IMAGE_EXTENSIONS) return@forEach
            // If sanitizing leaves the base blank, image is used. Example: with base cat and
            // cat.png and cat-2.png already present, the loop tries cat-2.png, then picks
            // cat-3.png.
            val base = sanitizeImageName(original.substringBeforeLast('.')).ifBlank { "image" }
            var name = "$base.$extension"
            var tag = 2
            while (name.lowercase() in taken) {
                name = "$base-$tag.$extension"
                tag += 1
            }
            // A null from createFile skips this source without recording anything.
            val target = dir.createFile(ProjectPaths.mimeType(name), name) ?: return@forEach
            val actual = if (target.name != name && target.renameTo(name)) {
                child(dir, name)?.takeIf { it.isFile } ?: target
            } else {
                target
            }
            val copied = runCatching {
                resolver.openInputStream(source)?.use { input ->
                    resolver.openOutputStream(actual.uri, "")?.use { output ->
                        input.copyTo(output)
                    } != null
                } == true
            }.getOrDefault(false)
            // On failure the created target is deleted and its name is not reserved, so a later
            // source in the same call may reuse it.
            if (copied) {
                taken.add(name.lowercase())
                imported.add("$basePath/$name")
            } else {
                runCatching { actual.delete() }
            }
        }
        return imported
    }

    // Ecrit des octets d'image dans le dossier images du projet et renvoie son chemin relatif.
    // L'extension est derivee du type MIME si le nom propose n'en a pas.
    fun importImageBytes(project: String, suggestedName: String, bytes: ByteArray, mime: String): String? {
        // Same naming rules as importImages, but it writes a byte array and returns a single path,
        // or null.
        val basePath = ProjectPaths.imagesDir(project)
        val dir = resolveDirectory(basePath, create = true) ?: return null
        val taken = children(dir).mapNotNull { it.name?.lowercase() }.toMutableSet()
        // substringBeforeLast keeps everything before the last dot, so shot.final.png gives the
        // base shot.final before sanitizing; a name without a dot is used whole.
        val base = sanitizeImageName(suggestedName.substringBeforeLast('.')).ifBlank { "image" }
        val extension = ProjectPaths.extension(suggestedName).lowercase()
            .ifEmpty { imageExtension(mime) }
        // An unaccepted extension returns null before any file is created.
        if (extension !in ProjectPaths.IMAGE_EXTENSIONS) return null
        var name = "$base.$extension"
        var tag = 2
        while (name.lowercase() in taken) {
            name = "$base-$tag.$extension"
            tag += 1
        }
        val target = dir.createFile(ProjectPaths.mimeType(name), name) ?: return null
        val actual = if (target.name != name && target.renameTo(name)) {
            child(dir, name)?.takeIf { it.isFile } ?: target
        } else target
        // Bytes are written only if the output stream opens. Otherwise, or on an exception, the
        // created file is deleted and null is returned.
        val written = runCatching {
            resolver.openOutputStream(actual.uri, "")?.use { it.write(bytes) } != null
        }.getOrDefault(false)
        if (!written) {
            runCatching { actual.delete() }
            return null
        }
        return "$basePath/$name"
    }

    /**
     * Reads any path relative to monapp; null when the file is missing, is a directory, or cannot
     * be read.
     */
    fun readFile(relPath: String): String? = readText(relPath)

    /**
     * Copies the stored database to a local file, preferring database.sqlite over the .previous
     * copy. Returns false when neither exists, the input stream cannot be opened, or copying
     * throws.
     */
    fun copyDatabaseSnapshotTo(destination: File): Boolean {
        val source = resolveFile("$DATABASE_DIR/$DATABASE_FILE", create = false)
            ?: resolveFile("$DATABASE_DIR/$DATABASE_BACKUP", create = false)
            ?: return false
        return runCatching {
            destination.parentFile?.mkdirs()
            resolver.openInputStream(source.uri)?.use { input ->
                destination.outputStream().use { output -> input.copyTo(output) }
                true
            } == true
        }.getOrDefault(false)
    }

    /**
     * Replaces the stored database in stages. It copies into database.sqlite.tmp, moves the
     * current file to the .previous name, then renames the temporary file into place. A failure
     * during the copy or the backup rename leaves database.sqlite where it was.
     */
    fun writeDatabaseSnapshot(source: File): Boolean {
        if (!source.isFile) return false
        val directory = resolveDirectory(DATABASE_DIR, create = true) ?: return false
        // Captured before the copy so the backup step knows whether a live file has to be moved
        // aside.
        val current = child(directory, DATABASE_FILE)?.takeIf { it.isFile }
        // Removes a temporary file left by an earlier interrupted call, so createFile can take the
        // exact name.
        runCatching { child(directory, "${DATABASE_FILE}.tmp")?.delete() }
        val temporary = runCatching {
            directory.createFile("application/octet-stream", "${DATABASE_FILE}.tmp")
        }.getOrNull() ?: return false
        // If the provider altered the name, the temporary file must carry the exact .tmp name
        // before the later lookups and renames.
        val written = if (temporary.name != "${DATABASE_FILE}.tmp") {
            if (!temporary.renameTo("${DATABASE_FILE}.tmp")) {
                runCatching { temporary.delete() }
                return false
            }
            child(directory, "${DATABASE_FILE}.tmp")?.takeIf { it.isFile } ?: temporary
        } else {
            temporary
        }
        val copied = runCatching {
            source.inputStream().use { input ->
                resolver.openOutputStream(written.uri, "")?.use { output ->
                    input.copyTo(output)
                } != null
            }
        }.getOrDefault(false)
        if (!copied) {
            runCatching { written.delete() }
            return false
        }
        // Only one backup is kept: an existing .previous file is deleted before the current file
        // takes that name.
        val previous = child(directory, DATABASE_BACKUP)?.takeIf { it.isFile }
        if (current != null) {
            if (previous != null) runCatching { previous.delete() }
            if (!current.renameTo(DATABASE_BACKUP)) {
                runCatching { written.delete() }
                return false
            }
        }
        // When this succeeds, database.sqlite holds the new data and .previous the prior version.
        if (!written.renameTo(DATABASE_FILE)) {
            // Best effort: restaure l'ancien fichier si la derniere etape echoue.
            if (current != null) child(directory, DATABASE_BACKUP)?.renameTo(DATABASE_FILE)
            runCatching { written.delete() }
            return false
        }
        return true
    }

    /**
     * Read from the skills folder under the selected root, outside monapp.
     */
    fun readSkillsIndex(): String? =
        readGlobalText("$SKILLS_DIR_NAME/index.md")

    fun readSkill(id: String): String? {
        if (!SKILL_ID.matches(id)) return null
        return readGlobalText("$SKILLS_DIR_NAME/$id")
    }

    /**
     * Returns unsorted names of files directly inside relDir. Nested directories and a missing
     * folder contribute nothing.
     */
    fun listNames(relDir: String): List<String> =
        children(resolveDirectory(relDir, create = false))
            .filter { it.isFile }
            .mapNotNull { it.name }

    /**
     * Creates missing parent folders and the file. Returns false for an empty path, for a path
     * that crosses an existing file, or for one that ends at a directory.
     */
    fun writeFile(relPath: String, content: String): Boolean {
        val file = resolveFile(relPath, create = true) ?: return false
        return writeText(file, content)
    }

    /**
     * Resolves the path like writeFile but writes raw bytes; true only when the output stream
     * opened and nothing threw.
     */
    fun writeBytes(relPath: String, bytes: ByteArray): Boolean {
        val file = resolveFile(relPath, create = true) ?: return false
        return runCatching {
            resolver.openOutputStream(file.uri, "")?.use { it.write(bytes) } != null
        }.getOrDefault(false)
    }

    /**
     * Deletes files only; a directory at the path resolves to null and gives false.
     */
    fun deleteFile(relPath: String): Boolean = runCatching {
        resolveFile(relPath, create = false)?.delete() == true
    }.getOrDefault(false)

    /**
     * Gives the content URI of an existing file without creating anything.
     */
    fun uriFor(relPath: String): Uri? = resolveFile(relPath, create = false)?.uri

    /**
     * Enregistre la conversation dans le dossier discussions du projet :
     * chaque question de l'utilisateur, suivie de la réponse de l'assistant.
     */
    fun saveDiscussion(project: String, conversation: StoredConversation) {
        // No file is written for a conversation without turns.
        if (conversation.turns.isEmpty()) return
        // The file name is the current time formatted by this SimpleDateFormat with Locale.ROOT.
        val stamp = SimpleDateFormat("", Locale.ROOT).format(Date())
        val markdown = buildString {
            append("# ").append(conversation.title.ifBlank { "Discussion" }).append("\n\n")
            conversation.turns.forEach { turn ->
                append("**Utilisateur :** ").append(turn.user).append("\n\n")
                append("**Assistant :** ").append(turn.assistant).append("\n\n")
            }
        }
        // A blank project name falls back to the default project; trimEnd drops the blank lines
        // left after the last answer.
        writeFile("documents/${project.ifBlank { DEFAULT_PROJECT }}/discussions/$stamp", markdown.trimEnd())
    }

    /**
     * Recreates webpages if needed, then writes each starter file only when it is absent, so
     * existing files keep their content.
     */
    private fun ensureDefaults() {
        if (child(appRoot, "webpages") == null) {
            directory(appRoot, "webpages")
        }
        if (resolveFile("webpages/index.html", create = false) == null) {
            writeFile("webpages/index.html", DEFAULT_PAGE)
        }
        if (resolveFile("webpages/styles.css", create = false) == null) {
            writeFile("webpages/styles.css", DEFAULT_STYLESHEET)
        }
        if (resolveFile("webpages/script.js", create = false) == null) {
            writeFile("webpages/script.js", DEFAULT_SCRIPT)
        }
    }

    /**
     * Skills sit under the selected root, so this method uses the At resolvers with selectedRoot
     * instead of appRoot.
     */
    private fun ensureSkillsStructure() {
        val skillsDir = directory(selectedRoot, SKILLS_DIR_NAME) ?: return
        val index = resolveFileAt(selectedRoot, "$SKILLS_DIR_NAME/index.md", create = false)
        // With no index, the full default index is written. An existing one goes through
        // DefaultSkills.mergeIndex and is rewritten only when the merge changed it.
        if (index == null) {
            val created = resolveFileAt(selectedRoot, "$SKILLS_DIR_NAME/index.md", create = true)
                ?: return
            writeText(
                created,
                ("# Skills partag\u00e9s\nChoisir une comp\u00e9tence adapt\u00e9e et charger sa fiche avant d'utiliser ses outils.\n\n" +
                    "## projet\nLire, rechercher ou modifier les fichiers et la synth\u00e8se du projet courant.\nLocal: mettre_a_jour_projet, lister_fichiers_projet, lire_fichier_projet, ecrire_fichier_projet, supprimer_fichier_projet, lire_projet\n\n" +
                    "## recherche_web\nV\u00e9rifier un fait r\u00e9cent ou chercher une page, une image ou une vid\u00e9o sur le web.\nLocal: recherche_web, lire_page_web\nD\u00e9clencheurs: cherche sur le web, recherche web, sur internet, actualit\u00e9 sur, actualites sur, actus sur\n\n" +
                    "## actualites\nConsulter la une des sources d'actualit\u00e9 choisies par l'utilisateur.\nLocal: actualites\nD\u00e9clencheurs: actualit\u00e9, actualit\u00e9s, la une, mes m\u00e9dias, mes sources, nouvelles, quoi de neuf, news\nPr\u00e9chargement: actualites\n\n" +
                    "## images_web\nEnregistrer dans le projet une image trouv\u00e9e sur le web.\nLocal: enregistrer_image\nD\u00e9clencheurs: enregistre cette image, garder cette image, sauvegarder cette image\n\n" +
                    "## fichiers_cloud\nRechercher, lister ou lire des documents dans l'application cloud configur\u00e9e.\nMCP: list_files, search_files, read_file, file_history\nD\u00e9clencheurs: fichier cloud, fichiers cloud, document cloud, documents cloud\n\n" +
                    "## donnees_cloud\nD\u00e9couvrir les tables et consulter les donn\u00e9es de l'application Proappli connect\u00e9e, avec m\u00e9morisation du choix.\nLocal: donnees_cloud\nD\u00e9clencheurs: donn\u00e9es cloud, donnees cloud, fiche client, rechercher dans mes donn\u00e9es, table de factures, chercher une facture, mes factures, dans mes donn\u00e9es\n\n" +
                    "## page_web\nPiloter la page affich\u00e9e dans la visionneuse web, notamment pour lire ou comparer des produits.\nLocal: page_web\nD\u00e9clencheurs: page web, site web, panier, cherche sur ce site\n\n" +
                    "## agenda\nConsulter les agendas ou cr\u00e9er un rendez-vous sur l'appareil.\nLocal: agenda\nD\u00e9clencheurs: agenda, rendez-vous, rendez vous, calendrier\n\n" +
                    "## agenda_cloud\nG\u00e9rer les \u00e9v\u00e9nements de l'agenda de l'application Proappli connect\u00e9e : consulter, cr\u00e9er, modifier, supprimer, trouver des cr\u00e9neaux libres et g\u00e9rer les participants.\nLocal: agenda_cloud\nD\u00e9clencheurs: agenda proappli, agenda de l'application, agenda cloud, \u00e9v\u00e9nements de l'application, creneaux libres, cr\u00e9neaux libres, disponibilit\u00e9s, participants \u00e0 un \u00e9v\u00e9nement, invite un contact \u00e0 un \u00e9v\u00e9nement, modifier un \u00e9v\u00e9nement, supprimer un \u00e9v\u00e9nement\n\n" +
                    "## meteo\nObtenir la m\u00e9t\u00e9o et les pr\u00e9visions d'une ville.\nLocal: meteo\nD\u00e9clencheurs: m\u00e9t\u00e9o, meteo, pr\u00e9visions m\u00e9t\u00e9o, temperature, quel temps\n\n" +
                    "## sorties\nTrouver des \u00e9v\u00e9nements et id\u00e9es de sorties pr\u00e8s de l'utilisateur ou dans une ville.\nMCP: search_public_events\nD\u00e9clencheurs: sortie, sorties, que faire, \u00e9v\u00e9nement, \u00e9v\u00e9nements, evenement, evenements, ce week-end pr\u00e8s de moi\n\n" +
                    "## autour_de_moi\nTrouver des lieux proches \u00e0 partir de la position de l'utilisateur.\nLocal: autour_de_moi\nD\u00e9clencheurs: autour de moi, pr\u00e8s de moi, pres de moi, o\u00f9 suis-je, pharmacie proche\n\n" +
                    "## musique\nLancer ou arr\u00eater une webradio selon le genre demand\u00e9.\nLocal: musique\nD\u00e9clencheurs: musique, radio, webradio, lance la radio, arr\u00eate la musique\n\n" +
                    "## emails\nLire, classer et pr\u00e9parer des r\u00e9ponses aux mails personnels, uniquement \u00e0 la demande.\nLocal: emails\nD\u00e9clencheurs: mail, mails, email, emails, bo\u00eete mail, mes messages, courriel, revue des mails\n\n" +
                    "## contacts\nG\u00e9rer les contacts locaux (clients, fournisseurs, amis, famille) : chercher, lister, cr\u00e9er, modifier, supprimer et \u00e9tiqueter.\nLocal: contacts\nD\u00e9clencheurs: contact, contacts, fiche contact, carnet d'adresses, coordonn\u00e9es, annuaire, carnet, client, clients, fournisseur, fournisseurs, ami, amis, famille, proche, proches, ajoute un contact, nouveau contact, modifie le contact, supprime le contact, liste mes contacts\n\n" +
                    "## sites_web\nReconna\u00eetre les noms prononc\u00e9s, ouvrir les sites canoniques et lister les sites consult\u00e9s.\nLocal: sites_web, page_web\nD\u00e9clencheurs: ouvre le site, ouvre houra, houra, oura, hourra, amazon, sites consult\u00e9s, sites les plus consult\u00e9s, sites populaires\n\n" +
                    "<!-- competences-par-defaut: 2026-11-29c -->").trimEnd() + "\n"
            )
        } else {
            val existingIndex = readText(index).orEmpty()
            val repairedIndex = DefaultSkills.mergeIndex(existingIndex)
            if (repairedIndex != existingIndex) writeText(index, repairedIndex)
        }
        // The index is parsed as it now stands, so skills added by the merge also get files. Each
        // listed skill with built-in content has its file created if missing, seeded when empty,
        // or merged when it has content.
        val catalog = SkillCatalog.parse(readText("index.md", skillsDir).orEmpty())
        catalog.skills.forEach { skill ->
            val defaultContent = DefaultSkills.FILES[skill.id] ?: return@forEach
            val file = resolveFileAt(selectedRoot, "$SKILLS_DIR_NAME/${skill.fileName}", create = false)
                ?: resolveFileAt(selectedRoot, "$SKILLS_DIR_NAME/${skill.fileName}", create = true)
                ?: return@forEach
            if (file.length() == 0L) {
                // An empty file receives the trimmed default text followed by a marker comment.
                writeText(file, defaultContent.trimIndent().trimEnd() + "\n\n<!-- fiche-par-defaut: 2026-11-29c -->\n")
            } else {
                val existing = readText(file).orEmpty()
                val merged = DefaultSkills.mergeSkillFile(skill.id, existing)
                if (merged != existing) writeText(file, merged)
            }
        }
    }

    /**
     * Recursive helper that appends to out. skipDirs applies at every depth, while skipRootName is
     * checked only in the first call, since recursive calls pass null.
     */
    private fun collect(
        directory: DocumentFile?,
        basePath: String,
        extensions: Set<String>,
        skipDirs: Set<String>,
        skipRootName: String?,
        out: MutableList<ProjectAsset>
    ) {
        if (directory == null) return
        children(directory).forEach { child ->
            val name = child.name ?: return@forEach
            when {
                child.isDirectory -> if (name !in skipDirs) {
                    collect(child, "$basePath/$name", extensions, skipDirs, null, out)
                }
                // The whole text of each matching file is read into its asset; an unreadable file
                // gets empty content.
                child.isFile && name != skipRootName && ProjectPaths.extension(name) in extensions -> {
                    val assetPath = "$basePath/$name"
                    out.add(ProjectAsset(assetPath, ProjectPaths.kindOf(assetPath), readText(child).orEmpty()))
                }
            }
        }
    }

    private fun resolveDirectory(relPath: String, create: Boolean): DocumentFile? =
        resolveDirectoryAt(appRoot, relPath, create)

    /**
     * Walks one segment at a time. An existing file where a folder is expected ends the walk with
     * null even when create is true, and an empty path returns root itself.
     */
    private fun resolveDirectoryAt(root: DocumentFile, relPath: String, create: Boolean): DocumentFile? {
        var current = root
        segments(relPath).forEach { segment ->
            val next = child(current, segment)
            current = when {
                next != null && next.isDirectory -> next
                next != null -> return null
                !create -> return null
                else -> current.createDirectory(segment) ?: return null
            }
        }
        return current
    }

    private fun resolveFile(relPath: String, create: Boolean): DocumentFile? =
        resolveFileAt(appRoot, relPath, create)

    /**
     * Resolves the parent chain, creating it when create is true. An existing child is returned
     * only if it is a file, so a directory at the final name yields null.
     */
    private fun resolveFileAt(root: DocumentFile, relPath: String, create: Boolean): DocumentFile? {
        val segments = segments(relPath)
        if (segments.isEmpty()) return null
        val parent = resolveDirectoryAt(root, segments.dropLast(1).joinToString("/"), create) ?: return null
        val name = segments.last()
        val existing = child(parent, name)
        if (existing != null) return existing.takeIf { it.isFile }
        if (!create) return null
        // createFile can return a renamed document; a rename back to the requested name is
        // attempted, with the child looked up again afterwards.
        val created = parent.createFile(mimeType(name), name) ?: return null
        return if (created.name != name && created.renameTo(name)) {
            child(parent, name)?.takeIf { it.isFile } ?: created
        } else {
            created
        }
    }

    /**
     * A non-directory with that name yields null rather than a new folder. The default create=true
     * makes most callers create missing folders.
     */
    private fun directory(parent: DocumentFile, name: String, create: Boolean = true): DocumentFile? {
        child(parent, name)?.let { return if (it.isDirectory) it else null }
        return if (create) parent.createDirectory(name) else null
    }

    /**
     * findFile searches the listed children by name; any exception from the provider becomes null.
     */
    private fun child(parent: DocumentFile, name: String): DocumentFile? =
        runCatching { parent.findFile(name) }.getOrNull()

    /**
     * A null directory or a listing error yields an empty list.
     */
    private fun children(directory: DocumentFile?): List<DocumentFile> =
        runCatching { directory?.listFiles()?.toList() }.getOrNull().orEmpty()

    private fun readText(relPath: String): String? =
        resolveFile(relPath, create = false)?.let { readText(it) }

    private fun readGlobalText(relPath: String): String? =
        resolveFileAt(selectedRoot, relPath, create = false)?.let { readText(it) }

    private fun readText(relPath: String, root: DocumentFile): String? =
        resolveFileAt(root, relPath, create = false)?.let { readText(it) }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; null on open failure or exception.
     */
    private fun readText(file: DocumentFile): String? = runCatching {
        resolver.openInputStream(file.uri)?.use { it.readBytes().decodeToString() }
    }.getOrNull()

    /**
     * Encodes as UTF-8; true only when the output stream opened and the write did not throw.
     */
    private fun writeText(file: DocumentFile, content: String): Boolean = runCatching {
        resolver.openOutputStream(file.uri, "")?.use { it.write(content.toByteArray(Charsets.UTF_8)) } != null
    }.getOrDefault(false)

    /**
     * Blank, . and .. segments are discarded, so a path never steps to a parent of the root it is
     * resolved against.
     */
    private fun segments(relPath: String): List<String> =
        relPath.trim().trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotBlank() && it != "." && it != ".." }

    private fun mimeType(name: String): String = ProjectPaths.mimeType(name)

    /**
     * Reads DISPLAY_NAME from the first row; null when the provider returns no cursor or no row,
     * or throws.
     */
    private fun displayName(uri: Uri): String? = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }.getOrNull()

    /**
     * Maps a few image MIME types to extensions; callers check the result against
     * ProjectPaths.IMAGE_EXTENSIONS.
     */
    private fun imageExtension(mime: String?): String = when (mime?.lowercase()) {
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/gif" -> "gif"
        "image/webp" -> ""
        "image/bmp" -> "bmp"
        "image/svg+xml" -> "svg"
        else -> ""
    }

    /**
     * Trims, applies two regex replacements, trims again and keeps at most 60 characters; callers
     * substitute image when the result is blank.
     */
    private fun sanitizeImageName(raw: String): String =
        raw.trim()
            .replace(Regex(""), "_")
            .replace(Regex(""), " ")
            .trim(*charArrayOf())
            .take(60)
}
