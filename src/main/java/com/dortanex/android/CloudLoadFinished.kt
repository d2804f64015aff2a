/*
 * Clears the runtime's cloud loading flag once a cloud load completes.
 */
package com.dortanex.android

internal class CloudLoadFinished(private val runtime: DortanexRuntime) {
    suspend operator fun invoke() {
        runtime.cloudLoading = false
    }
}
