package com.dortanex.android.project

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.dortanex.core.notes.NotePaths
import com.dortanex.core.notes.NoteSource
import com.dortanex.core.notes.SourceNote
import java.io.FileNotFoundException

/**
 * The notes of every project under the working folder's `documents/` ([documentsUri]), listed
 * through the storage provider without opening them; each note's handle is its document URI.
 */
class SafNoteSource(context: Context, private val documentsUri: Uri) : NoteSource {
    private val appContext = context.applicationContext

    override fun listNotes(): List<SourceNote> {
        val documents = DocumentFile.fromTreeUri(appContext, documentsUri) ?: return emptyList()
        val notes = mutableListOf<SourceNote>()
        documents.listFiles().filter { it.isDirectory }.forEach { project ->
            collect(project.name ?: return@forEach, project, "", notes)
        }
        return notes
    }

    private fun collect(projectId: String, directory: DocumentFile, prefix: String, into: MutableList<SourceNote>) {
        directory.listFiles().forEach { file ->
            val name = file.name ?: return@forEach
            val relativePath = prefix + name
            if (file.isDirectory) {
                if (!NotePaths.isExcludedDir(name)) collect(projectId, file, "$relativePath/", into)
            } else if (NotePaths.isIndexable(relativePath)) {
                into += SourceNote(projectId, relativePath, file.length(), file.lastModified(), file.uri.toString())
            }
        }
    }

    override fun read(note: SourceNote): String =
        runCatching { appContext.contentResolver.openInputStream(Uri.parse(note.handle)) }.getOrNull()
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: throw FileNotFoundException(note.path)
}
