/*
 * Passes the image bytes and MIME type to the store under the project's name and returns its
 * result.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject

suspend fun importProjectImage(
    store: ProappliStorage,
    project: StoredProject,
    name: String,
    bytes: ByteArray,
    mime: String,
): String? = store.importImageBytes(project.name, name, bytes, mime)
