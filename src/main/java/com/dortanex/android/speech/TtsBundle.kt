/*
 * Describes one TTS voice's files on disk and reports which are absent. Completeness needs the
 * model, its .json config and tokens.txt under root, plus a non-empty dataDir, which may sit in
 * another bundle's folder.
 */
package com.dortanex.android.speech

import java.io.File

/**
 * Expected files for a VITS Piper bundle plus its espeak-ng-data directory.
 */
data class TtsBundle(
    val backend: TtsBackend,
    val root: File,
    val dataDir: File,
) {
    private val requiredFiles: List<File>
        get() = listOf(
            File(root, backend.modelFile),
            File(root, "${backend.modelFile}.json"),
            File(root, "tokens.txt"),
        )

    fun file(name: String): File = File(root, name)

    val missingFiles: List<String>
        get() {
            val missing = requiredFiles
                .filterNot { it.isFile }
                .map { it.name }
                .toMutableList()
            // An empty directory, or one where listFiles returns null, counts as missing;
            // totalBytes leaves dataDir out.
            if (!dataDir.isDirectory || dataDir.listFiles().isNullOrEmpty()) {
                missing += dataDir.name
            }
            return missing
        }

    val isComplete: Boolean
        get() = missingFiles.isEmpty()

    val totalBytes: Long
        get() = requiredFiles.sumOf { it.length() }
}
