/*
 * Keeps each model under an "llm" folder in the app's files as three files: the final model, a
 * ".part" file being written, and a ".sha256" marker holding the hash that passed verification.
 * downloadModel checks free space, calls fetch to append to or rewrite the part file, hashes it
 * with sha256, renames it into place and writes the marker last. After that, isInstalled trusts
 * the size plus the marker and never rehashes. Progress, verification and failure go out through
 * the download state flow, which downloadModel sets to Idle on success or cancellation and to
 * Failed on other errors.
 */
package com.dortanex.android.llm

import android.content.Context
import com.dortanex.core.LocalModel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Downloads and stores on-device models in the app's private storage. A partial download is resumed
 * with an HTTP Range request, and the file is verified against its SHA-256 before first use.
 */
class LocalModelStore(context: Context) {

    /**
     * The folder is created once, at construction; later writes expect it to exist.
     */
    private val root = File(context.filesDir, "llm").apply { mkdirs() }
    private val _download = MutableStateFlow<ModelDownloadState>(ModelDownloadState.Idle)
    val download: StateFlow<ModelDownloadState> = _download.asStateFlow()

    fun file(model: LocalModel): File = File(root, model.fileName)
    private fun partFile(model: LocalModel): File = File(root, "${model.fileName}.part")
    private fun verifiedMarker(model: LocalModel): File = File(root, "${model.fileName}.sha256")

    /** A model is installed when the file exists at the right size *and* its hash was verified once. */
    fun isInstalled(model: LocalModel): Boolean {
        val file = file(model)
        // A wrong size, such as a leftover partial file, returns false without reading the marker.
        if (!file.isFile || file.length() != model.sizeBytes) return false
        val marker = verifiedMarker(model)
        // The marker is compared exactly, after trimming. It matches because the marker is written
        // from model.sha256 itself.
        return marker.isFile && marker.readText().trim() == model.sha256
    }

    fun installedFile(model: LocalModel): File? = file(model).takeIf { isInstalled(model) }

    fun delete(model: LocalModel) {
        file(model).delete()
        partFile(model).delete()
        verifiedMarker(model).delete()
    }

    /**
     * Downloads [model] into app storage, resuming a partial file when one exists, then verifies the
     * SHA-256. Streams on Dispatchers.IO. Returns the verified file, or a failure with a readable
     * French message (insufficient space, network error, hash mismatch…).
     */
    suspend fun downloadModel(model: LocalModel): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            if (isInstalled(model)) return@runCatching file(model)

            val part = partFile(model)
            // The length is clamped so that an oversized part file never gives a negative
            // remaining count. Example: for a 1000 MB model with 400 MB on disk, 600 MB remain, so
            // 900 MB must be free.
            val alreadyHave = if (part.isFile) part.length().coerceAtMost(model.sizeBytes) else 0L
            val remaining = model.sizeBytes - alreadyHave
            val needed = remaining + FREE_SPACE_MARGIN
            if (root.usableSpace < needed) {
                throw IOException(
                    "Espace insuffisant : il faut ${needed / MB} Mo libres " +
                        "(${root.usableSpace / MB} Mo disponibles).",
                )
            }

            // A complete part file skips the network and goes straight to hashing.
            if (alreadyHave < model.sizeBytes) {
                fetch(model, part, startOffset = alreadyHave)
            }

            _download.value = ModelDownloadState.Verifying(model.id)
            val hash = sha256(part)
            if (!hash.equals(model.sha256, ignoreCase = true)) {
                // Deleting the corrupt part makes the next attempt start from zero instead of
                // resuming bad bytes.
                part.delete()
                throw IOException("Fichier corrompu (empreinte SHA-256 différente) : relance le téléchargement.")
            }

            val target = file(model)
            // Any old target is removed first so that an existing file cannot block the rename.
            target.delete()
            if (!part.renameTo(target)) throw IOException("Impossible d'enregistrer le modèle")
            // The marker is written only after the rename. If the process dies between the two,
            // isInstalled stays false and the next call downloads from zero.
            verifiedMarker(model).writeText(model.sha256)
            _download.value = ModelDownloadState.Idle
            target
        }.onFailure { error ->
            _download.value =
                if (error is CancellationException) ModelDownloadState.Idle
                else ModelDownloadState.Failed(model.id, error.message ?: "Téléchargement impossible")
        }.also { result ->
            // Re-throw cancellation once the state is reset.
            (result.exceptionOrNull() as? CancellationException)?.let { throw it }
        }
    }

    private suspend fun fetch(model: LocalModel, part: File, startOffset: Long) {
        val connection = (URL(model.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "ModelFetcher/1.0 (Android)")
            if (startOffset > 0) setRequestProperty("Range", "bytes=$startOffset-")
        }
        try {
            val code = connection.responseCode
            // A 206 means the server honoured the Range header and is sending only the missing
            // tail.
            val resuming = code == HttpURLConnection.HTTP_PARTIAL
            if (!resuming && code != HttpURLConnection.HTTP_OK) {
                throw IOException("Serveur indisponible (HTTP $code)")
            }
            // A 200 means the server ignored the Range header: start over on a fresh file.
            val base = if (resuming) startOffset else 0L
            var written = base
            var lastReported = 0L
            // The file is opened in append mode only when resuming. Otherwise the part file is
            // truncated.
            FileOutputStream(part, resuming).use { output ->
                connection.inputStream.use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        // Cancellation is checked before each read. The bytes already written stay
                        // in the part file and can be resumed later.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        written += read
                        // Progress is reported every 4 MiB and at the final byte. Because
                        // lastReported starts at 0, a resumed download reports on its first read.
                        if (written - lastReported >= REPORT_EVERY || written == model.sizeBytes) {
                            lastReported = written
                            _download.value = ModelDownloadState.Downloading(model.id, written, model.sizeBytes)
                        }
                    }
                }
            }
            // A stream that ends early, or runs past the expected size, throws. What was written
            // stays on disk for the next resume.
            if (written != model.sizeBytes) {
                throw IOException(
                    "Téléchargement interrompu (${written / MB} / ${model.sizeBytes / MB} Mo) : relance pour reprendre.",
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered(BUFFER_SIZE).use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val BUFFER_SIZE = 256 * 1024
        const val REPORT_EVERY = 4L * 1024 * 1024
        const val MB = 1024L * 1024
        /**
         * This margin is added on top of the bytes still to download.
         */
        const val FREE_SPACE_MARGIN = 300L * MB
    }
}
