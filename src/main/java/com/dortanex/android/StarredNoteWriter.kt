/*
 * Builds a starred note from a question and answer, stamped with the current time in the device's
 * time zone. It writes the note under the project's retenu folder and returns the Boolean from
 * writeFile.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.notes.StarredNote
import java.time.ZoneId

internal class StarredNoteWriter(
    private val project: String,
    private val question: String,
    private val answer: String,
    private val store: ProappliStorage
) {
    fun run(): Boolean {
        val note = StarredNote.build(
            project,
            question,
            answer,
            System.currentTimeMillis(),
            ZoneId.systemDefault()
        )
        return store.writeFile("documents/$project/retenu/${note.fileName}", note.content)
    }
}
