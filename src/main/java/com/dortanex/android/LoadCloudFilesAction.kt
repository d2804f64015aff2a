/*
 * Reloads cloud files for the runtime's current cloudPath, passing false as the second argument.
 */
package com.dortanex.android

internal class LoadCloudFilesAction(private val runtime: DortanexRuntime) {
    suspend operator fun invoke() {
        runtime.loadCloudFiles(runtime.cloudPath, false)
    }
}
