/*
 * Reports a network download failure through the callback, adding the exception's message or a
 * generic network-error fallback.
 */
package com.dortanex.android

class NetworkDownloadFailure(private val onResult: (String) -> Unit, private val erreur: Exception) {
    suspend fun run() {
        onResult("Échec du téléchargement : ${erreur.message ?: "erreur réseau"}")
    }
}
