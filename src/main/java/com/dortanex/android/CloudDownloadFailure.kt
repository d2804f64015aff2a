/*
 * Reports a failed cloud download through the callback, using the exception's message or a fixed
 * French fallback text.
 */
package com.dortanex.android

import com.dortanex.core.CloudFilesException

class CloudDownloadFailure(private val onResult: (String) -> Unit, private val erreur: CloudFilesException) {
    suspend fun run() {
        onResult(erreur.message ?: "Échec du téléchargement.")
    }
}
