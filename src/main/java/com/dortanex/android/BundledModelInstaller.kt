package com.dortanex.android

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copie, dans `filesDir`, les modèles empaquetés dans l'APK
 * (`assets/models/` + `assets/dortanex-models.manifest`).
 *
 * ## Idempotence
 *
 * On compare la taille de chaque fichier à celle du manifeste : égales, rien à faire ;
 * sinon on recopie (dans un fichier `.part` qui n'est renommé qu'à la fin).
 *
 * Aucun hachage n'est calculé ici.
 */
object BundledModelInstaller {

    private const val MANIFEST = "dortanex-models.manifest"
    private const val ASSET_ROOT = "models"

    /** Racine, sous `filesDir`, des modèles installés. */
    private const val TARGET_ROOT = "models"

    private data class ManifestEntry(val path: String, val size: Long)

    /**
     * Vrai si l'APK transporte des modèles à installer.
     */
    fun hasBundledModels(context: Context): Boolean = readManifest(context).isNotEmpty()

    /**
     * Vrai si chaque fichier empaqueté est déjà présent dans `filesDir` à la bonne TAILLE.
     *
     * Seule la taille est comparée : un fichier corrompu de la bonne taille n'est pas détecté.
     */
    fun isUpToDate(context: Context): Boolean {
        val entries = readManifest(context)
        if (entries.isEmpty()) return true
        return entries.all { e ->
            val dest = targetFile(context, e.path)
            dest.isFile && dest.length() == e.size
        }
    }

    /** Fichier de destination d'un modèle du manifeste (chemin RELATIF à la racine). */
    fun targetFile(context: Context, relativePath: String): File =
        File(context.filesDir, "$TARGET_ROOT/$relativePath")

    /**
     * Recopie tout l'empaquetage. Sans effet si les fichiers sont déjà à leur taille.
     *
     * [onProgress] reçoit l'état initial, puis l'état APRÈS chaque fichier. L'état retourné a
     * [ModelInstallProgress.currentPath] vide quand tout est fait, et [ModelInstallProgress.error]
     * renseigné si une recopie casse. La boucle s'arrête alors net. Le `.part` du fichier en
     * faute est supprimé.
     */
    suspend fun install(
        context: Context,
        onProgress: (ModelInstallProgress) -> Unit = {},
    ): ModelInstallProgress = withContext(Dispatchers.IO) {
        val entries = readManifest(context)
        // onProgress is never called when the manifest is empty.
        if (entries.isEmpty()) return@withContext ModelInstallProgress.EMPTY

        // Includes every entry, whether skipped or copied; for example, sizes 100 and 50 give a
        // total of 150.
        val total = entries.sumOf { it.size }
        var state = ModelInstallProgress(totalBytes = total, doneBytes = 0, totalFiles = entries.size)
        onProgress(state)

        // done : octets déjà en place ; copied : octets recopiés depuis l'APK.
        var done = 0L
        var fileIdx = 0
        var copied = 0L
        for (entry in entries) {
            val dest = targetFile(context, entry.path)
            // Déjà propre (taille) ? on saute — c'est la moitié de l'idempotence.
            if (dest.isFile && dest.length() == entry.size) {
                done += entry.size
                onProgress(state.copy(doneBytes = done, fileIndex = ++fileIdx, currentPath = entry.path).also { state = it })
                continue
            }
            // Un fichier de tailles différentes ou manquant : on le recopie depuis l'APK.
            val added = try {
                // Returns expectedSize, which equals the checked part length.
                copyAsset(context, entry.path, entry.size, dest)
            } catch (e: IOException) {
                // Erreur portée sur l'état retourné et transmise à onProgress.
                return@withContext state.copy(
                    doneBytes = done, copiedBytes = copied, fileIndex = fileIdx,
                    currentPath = entry.path, error = entry.path,
                ).also { onProgress(it) }
            }
            copied += added
            onProgress(state.copy(doneBytes = done, copiedBytes = copied, fileIndex = ++fileIdx, currentPath = entry.path).also { state = it })
        }
        state.copy(currentPath = "", error = null)
    }

    /** Recopie un asset dans [target], en passant par un `.part` renommé à la fin. */
    private fun copyAsset(context: Context, relativePath: String, expectedSize: Long, target: File): Long {
        // Relative paths may contain subdirectories.
        target.parentFile?.mkdirs()
        // Toujours le même nom, non horodaté : « <cible>.part ».
        val part = File(target.parentFile, "${target.name}.part")
        try {
            context.assets.open("$ASSET_ROOT/$relativePath").use { input ->
                FileOutputStream(part).use { input.copyTo(it) }
            }
            // Contrôle de TAILLE, pas de hachage : sans ce contrôle, une entrée tronquée
            // serait promue au rang de modèle.
            if (part.length() != expectedSize) {
                // A truncated or oversized copy fails here, so the target is never replaced by a
                // file whose size differs from the manifest.
                throw IOException("$relativePath : ${part.length()} o au lieu de $expectedSize o")
            }
            // renameTo can fail when the target already exists; the old file is deleted only after
            // the new copy has passed the size check.
            if (!part.renameTo(target)) {
                // Cible existante : on la supprime, puis on réessaie.
                target.delete()
                if (!part.renameTo(target)) throw IOException("renommage impossible : $target")
            }
        } finally {
            // Le `.part` est supprimé dans tous les cas (déjà renommé en cas de succès).
            part.delete()
        }
        return expectedSize
    }

    /**
     * Lit le manifeste empaqueté. Lignes « chemin<TAB>taille » ; tout le reste est ignoré.
     */
    private fun readManifest(context: Context): List<ManifestEntry> = try {
        context.assets.open(MANIFEST).bufferedReader().useLines { lines ->
            lines.mapNotNull { line ->
                val tab = line.indexOf('\t')
                // Rejects lines with no tab (index -1) and lines with an empty path (tab at index
                // 0).
                if (tab <= 0) return@mapNotNull null
                // For example, "a/b.bin\t1024" gives path "a/b.bin" and size 1024; a line with a
                // non-numeric size is dropped.
                val size = line.substring(tab + 1).toLongOrNull() ?: return@mapNotNull null
                ManifestEntry(line.substring(0, tab), size)
            }.toList()
        }
    } catch (e: IOException) {
        // With no manifest, hasBundledModels returns false and isUpToDate returns true.
        emptyList()   // pas de manifeste ⇒ pas de modèles embarqués ⇒ rien à faire
    }

}
