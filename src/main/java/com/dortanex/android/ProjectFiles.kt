/*
 * Exposes the active project's working-folder files through the core file store interface and
 * reports outcomes as short status strings instead of throwing. Every operation first needs
 * runtime.storage. list also needs an active project, and read, write and delete need resolvePath
 * to accept the name; otherwise they give up with null, an empty list or a message. Disk access
 * runs on Dispatchers.IO, and after a successful write or delete the runtime is notified on
 * Dispatchers.Main. append is built on read and write, so it inherits their checks and the write
 * notification.
 */
package com.dortanex.android

import com.dortanex.core.ProjectFileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implémentation Android de [ProjectFileStore] : expose les fichiers du dossier de travail.
 * Les E/S passent par [DortanexRuntime.storage] sur Dispatchers.IO.
 */
internal class ProjectFiles(private val runtime: DortanexRuntime) : ProjectFileStore {

    override suspend fun list(): List<String> {
        val store = runtime.storage ?: return emptyList()
        val name = runtime.activeProject?.name ?: return emptyList()
        val assets = withContext(Dispatchers.IO) { store.listNames("documents/$name") }
        // projet.md is placed first, ahead of whatever listNames returns for the project folder.
        return listOf("documents/$name/projet.md") + assets
    }

    override suspend fun read(name: String): String? {
        val store = runtime.storage ?: return null
        val path = runtime.resolvePath(name) ?: return null
        return withContext(Dispatchers.IO) { store.readFile(path) }
    }

    override suspend fun write(name: String, content: String): String {
        val store = runtime.storage ?: return "Aucun dossier de travail sélectionné"
        val path = runtime.resolvePath(name) ?: return "Fichier non pris en charge : $name"
        val ok = withContext(Dispatchers.IO) { store.writeFile(path, content) }
        if (!ok) return "Écriture impossible : $name"
        withContext(Dispatchers.Main) { runtime.onFileWritten() }
        return if (runtime.isProjectMarkdown(path)) "Fichier « projet.md » enregistré." else "Fichier « $name » enregistré."
    }

    override suspend fun append(name: String, content: String): String {
        val existing = read(name)
        // A null or blank existing file yields content alone; otherwise trailing whitespace is
        // dropped before one newline, so "a\n\n" plus "b" becomes "a\nb".
        val merged = if (existing.isNullOrBlank()) content else existing.trimEnd() + "\n" + content
        return write(name, merged)
    }

    override suspend fun delete(name: String): String {
        val store = runtime.storage ?: return "Aucun dossier de travail sélectionné"
        val path = runtime.resolvePath(name) ?: return "Fichier non pris en charge : $name"
        // The refusal is checked before any disk access.
        if (runtime.isProjectMarkdown(path)) return "La suppression de projet.md est refusée."
        val ok = withContext(Dispatchers.IO) { store.deleteFile(path) }
        if (!ok) return "Fichier introuvable : $name"
        withContext(Dispatchers.Main) { runtime.onFileDeleted() }
        return "Fichier « $name » supprimé."
    }
}
