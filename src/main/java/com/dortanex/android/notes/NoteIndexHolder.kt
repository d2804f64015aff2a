package com.dortanex.android.notes

import android.content.Context
import android.util.Log
import com.dortanex.core.notes.NoteIndex

/**
 * Garde une instance de NoteIndex par identifiant d'application. Une application dont
 * l'ouverture a échoué n'est plus retentée : get renvoie alors null.
 */
object NoteIndexHolder {
    private val indexes = mutableMapOf<String, NoteIndex>()
    private val failedApplications = mutableSetOf<String>()

    /**
     * Synchronized, so concurrent first calls open only one index per id.
     */
    @Synchronized
    fun get(context: Context, applicationId: String = "monapp"): NoteIndex? {
        indexes[applicationId]?.let { return it }
        // A failure is remembered for the life of the process. That includes an id rejected by
        // NoteIndexFiles.
        if (applicationId in failedApplications) return null
        return try {
            // Using applicationContext keeps the cached index from holding an Activity.
            val created = NoteIndex.open(NoteIndexFiles.database(context.applicationContext, applicationId).absolutePath)
            indexes[applicationId] = created
            created
        } catch (throwable: Throwable) {
            failedApplications += applicationId
            Log.e("NoteIndexHolder", "Index des notes indisponible pour $applicationId", throwable)
            null
        }
    }
}
