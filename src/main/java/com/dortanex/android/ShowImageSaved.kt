/*
 * Refreshes the project's image list and reports the saved image's name.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject

internal fun DortanexRuntime.showImageSaved(
    proappliStorage: ProappliStorage,
    project: StoredProject,
    saved: String,
) {
    // Re-reads the listing from storage so the new image shows up.
    projectImages = proappliStorage.listImages(project.name)
    imageSaveMessage = "Image enregistrée : $saved"
}
