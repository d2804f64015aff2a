/*
 * Replaces the runtime's project images with the store's listing for this project's name.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject

suspend fun DortanexRuntime.loadProjectImages(store: ProappliStorage, project: StoredProject) {
    projectImages = store.listImages(project.name)
}
