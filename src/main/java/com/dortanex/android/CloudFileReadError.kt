/*
 * Records a read failure on the runtime, using "erreur réseau" when the exception has no message.
 */
package com.dortanex.android

internal class CloudFileReadError(
    private val runtime: DortanexRuntime,
    private val erreur: Exception
) {
    suspend operator fun invoke() {
        runtime.cloudError = "Lecture impossible : ${erreur.message ?: "erreur réseau"}"
    }
}
