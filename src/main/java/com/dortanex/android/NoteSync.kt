/*
 * Synchronises the note index for one project from storage, turning any thrown error into a failed
 * Result that is also logged as a warning.
 */
package com.dortanex.android

import android.util.Log
import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.notes.NoteIndex
import com.dortanex.core.notes.NoteIndexer

internal class NoteSync(
    private val store: ProappliStorage,
    private val index: NoteIndex,
    private val project: String
) {
    fun run(): Result<Unit> = runCatching<Unit> {
        // With no note source nothing runs and the result is still success.
        store.noteSource()?.let { source -> NoteIndexer(source, index).sync(project) }
    }.onFailure { error -> Log.w("DortanexRuntime", "Synchronisation des notes impossible", error) }
}
