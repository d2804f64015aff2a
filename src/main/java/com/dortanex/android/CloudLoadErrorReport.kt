/*
 * Records a cloud access failure on the runtime, with the same fallback text when the message is
 * null.
 */
package com.dortanex.android

internal class CloudLoadErrorReport(
    private val runtime: DortanexRuntime,
    private val erreur: Exception
) {
    suspend operator fun invoke() {
        runtime.cloudError = "Accès cloud impossible : ${erreur.message ?: "erreur réseau"}"
    }
}
