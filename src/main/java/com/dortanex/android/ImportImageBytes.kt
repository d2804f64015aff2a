/*
 * Forwards downloaded image bytes to project storage, keyed by the project's name, and returns
 * that call's result.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject

internal fun importImageBytes(
    proappliStorage: ProappliStorage,
    project: StoredProject,
    suggested: String,
    bytes: ByteArray,
    mime: String,
) = proappliStorage.importImageBytes(project.name, suggested, bytes, mime)
