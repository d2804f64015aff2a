/*
 * Stores the exception's message as the runtime's current cloud error; that value is null when the
 * exception carries no message.
 */
package com.dortanex.android

import com.dortanex.core.CloudFilesException

class CloudErrorUpdate(private val runtime: DortanexRuntime, private val erreur: CloudFilesException) {
    suspend fun run() {
        runtime.cloudError = erreur.message
    }
}
