/*
 * Copies the cloud exception's message, which may be null, into the runtime's cloud error field.
 */
package com.dortanex.android

import com.dortanex.core.CloudFilesException

internal class CloudFileOpenError(
    private val runtime: DortanexRuntime,
    private val erreur: CloudFilesException
) {
    suspend operator fun invoke() {
        runtime.cloudError = erreur.message
    }
}
