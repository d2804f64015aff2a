/*
 * Imports the given content URIs as images into the named project through the store and returns
 * the strings the store reports for them.
 */
package com.dortanex.android

import android.net.Uri
import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject

class ProjectImageImport(private val store: ProappliStorage, private val project: StoredProject, private val uris: List<Uri>) {
    suspend fun run(): List<String> =
        store.importImages(project.name, uris)
}
