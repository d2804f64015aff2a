/*
 * Writes text to the target path in the store as UTF-8 bytes and returns the store's success flag.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage

class ProjectFileWriter(private val store: ProappliStorage, private val cible: String, private val content: String) {
    suspend fun run(): Boolean =
        store.writeBytes(cible, content.toByteArray(Charsets.UTF_8))
}
