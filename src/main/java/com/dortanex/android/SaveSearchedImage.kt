/*
 * Downloads a searched web image, imports it into the project's storage, and reports the outcome
 * in the runtime's message state. Network and disk work run on IO and state updates on Main. The
 * saving flag is cleared however the attempt ends.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.StoredProject
import com.dortanex.core.WebImageResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun DortanexRuntime.saveSearchedImage(
    image: WebImageResult,
    proappliStorage: ProappliStorage,
    project: StoredProject,
) {
    try {
        try {
            // Prefers the full-size URL and falls back to the thumbnail when it is null.
            val url = image.originale ?: image.vignette
            val (bytes, mime) = withContext(Dispatchers.IO) { fetchImageBytes(url) }
            val suggested = suggestedImageName(image)
            val saved = withContext(Dispatchers.IO) {
                importImageBytes(proappliStorage, project, suggested, bytes, mime)
            }
            // A null name means storage could not write; this is reported apart from thrown
            // errors.
            if (saved != null) {
                withContext(Dispatchers.Main) { showImageSaved(proappliStorage, project, saved) }
            } else {
                withContext(Dispatchers.Main) { showImageWriteFailed() }
            }
        } catch (cause: CancellationException) {
            // Rethrown so a cancellation is not caught below and shown as a save error.
            throw cause
        } catch (cause: Exception) {
            withContext(Dispatchers.Main) { showImageSaveError(cause) }
        }
    } finally {
        // NonCancellable lets this switch still run after cancellation, so the flag is never left
        // set.
        withContext(NonCancellable + Dispatchers.Main) { clearImageSaving() }
    }
}
