package com.dortanex.android.notes

import android.content.Context
import java.io.File

object NoteIndexFiles {
    private val APP_ID = Regex("[A-Za-z0-9_-]{1,50}")
    /** Chaque application a sa propre base : une application ne voit jamais les notes d'une autre. */
    fun database(context: Context, applicationId: String = "monapp"): File {
        // Only letters, digits, '_' and '-' are allowed, 1 to 50 characters. No '/' or '.' can
        // leave the index folder.
        require(APP_ID.matches(applicationId)) { "Identifiant d'application invalide." }
        // The default id keeps the flat path; other ids get their own subfolder.
        val relativePath = if (applicationId == "monapp") "index/notes.db" else "index/$applicationId/notes.db"
        return File(context.applicationContext.filesDir, relativePath).apply { parentFile?.mkdirs() }
    }
}
