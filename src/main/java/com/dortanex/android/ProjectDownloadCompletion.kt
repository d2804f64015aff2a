/*
 * Finishes a project download. On success it reloads the runtime's asset, image and webpage lists
 * from storage and then reports the target path; otherwise it reports a write failure.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject

class ProjectDownloadCompletion(
    private val ok: Boolean,
    private val runtime: DortanexRuntime,
    private val store: ProappliStorage,
    private val project: StoredProject,
    private val onResult: (String) -> Unit,
    private val cible: String,
) {
    suspend fun run() {
        if (ok) {
            // The lists are reloaded before the callback, so any code the callback triggers
            // already sees the new file.
            runtime.projectAssets = store.listAssets(project.name)
            runtime.projectImages = store.listImages(project.name)
            // Webpages are listed from the whole store, not per project.
            runtime.webpages = store.listWebpages()
            onResult("Téléchargé dans le projet : $cible")
        } else {
            onResult("Écriture impossible dans le dossier du projet.")
        }
    }
}
