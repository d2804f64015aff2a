/*
 * Clears the same cloud loading flag, here after a cloud file open.
 */
package com.dortanex.android

internal class CloudOpenFinished(private val runtime: DortanexRuntime) {
    suspend operator fun invoke() {
        runtime.cloudLoading = false
    }
}
