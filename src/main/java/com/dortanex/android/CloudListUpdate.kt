/*
 * Records a newly listed cloud folder, both its files and its path, on the runtime.
 */
package com.dortanex.android

import com.dortanex.core.CloudFile

class CloudListUpdate(private val runtime: DortanexRuntime, private val files: List<CloudFile>, private val path: String) {
    suspend fun run() {
        runtime.cloudFiles = files
        runtime.cloudPath = path
        // Clears any file content shown before, so it does not stay on screen alongside the new
        // listing.
        runtime.cloudFileContent = null
    }
}
