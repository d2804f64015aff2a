/*
 * Stores the fetched cloud file text on the shared runtime when invoked.
 */
package com.dortanex.android

internal class CloudFileContentSet(
    private val runtime: DortanexRuntime,
    private val content: String
) {
    suspend operator fun invoke() {
        runtime.cloudFileContent = content
    }
}
