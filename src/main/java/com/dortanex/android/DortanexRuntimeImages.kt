/*
 * Downloads an image over HTTP and imports it into the project storage, both on the IO dispatcher,
 * with a file name taken from the search query or the URL and a MIME type taken from the URL. It
 * then refreshes projectImages and reports through toast on the Main dispatcher. Any exception is
 * caught and shown as a toast rather than propagated.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.SaveWebImageTool
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Télécharge l'image cloud depuis son URL et l'enregistre dans le stockage,
 * puis rafraîchit la liste des images du projet.
 */
suspend fun DortanexRuntime.telechargerImageCloud(
    url: String,
    store: ProappliStorage,
    toast: (String) -> Unit,
) {
    try {
        val octets = withContext(Dispatchers.IO) { downloadImageBytes(url) }
        val urlFileName = url.substringBefore('?').substringAfterLast('/').substringBefore('#')
        val slugSrc = urlFileName.substringBeforeLast('.')
        // A non-blank search query takes precedence over the URL name, and "image" is used when
        // both are blank.
        val nomFichier = if (searchImagesQuery.isNotBlank()) {
            SaveWebImageTool.slugify(searchImagesQuery)
        } else if (slugSrc.isNotBlank()) {
            SaveWebImageTool.slugify(slugSrc)
        } else {
            "image"
        }
        // Le type MIME se déduit de l'extension, avant qu'elle soit retirée du nom.
        val mime = when {
            // Suffix checks are case-sensitive, so "PHOTO.PNG" falls through to image/jpeg.
            urlFileName.endsWith(".png") -> "image/png"
            urlFileName.endsWith(".webp") -> "image/webp"
            urlFileName.endsWith(".gif") -> "image/gif"
            urlFileName.endsWith(".svg") -> "image/svg+xml"
            else -> "image/jpeg"
        }
        val chemin = withContext(Dispatchers.IO) {
            store.importImageBytes("", nomFichier, octets, mime)
        }
        // A null path leaves projectImages unchanged.
        if (chemin != null) {
            withContext(Dispatchers.Main) {
                projectImages = store.listImages("")
                toast("Image enregistrée : $chemin")
            }
        } else {
            withContext(Dispatchers.Main) {
                toast("Format d'image non reconnu ou écriture impossible.")
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            toast("Échec du téléchargement : ${e.message ?: "erreur réseau"}")
        }
    }
}

/**
 * A non-2xx status throws IllegalStateException through error(), which the caller's catch turns
 * into a toast.
 */
private suspend fun DortanexRuntime.downloadImageBytes(url: String): ByteArray {
    val builder = HttpRequestBuilder()
    builder.url(url)
    builder.method = HttpMethod.Get
    val statement = HttpStatement(builder, client)
    val response = statement.execute()
    if (!response.status.isSuccess()) {
        error("HTTP ${response.status.value}")
    }
    return response.bodyAsBytes()
}
