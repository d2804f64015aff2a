/*
 * Downloads an image from a URL named in an LLM tool call and passes its bytes to a save callback
 * for the current project. execute reads the JSON arguments and checks for an active project and
 * an http(s) URL. download then fetches the body on the IO dispatcher under a size cap, and
 * suggestedName picks a file name before saveImage writes the file. The failures it checks come
 * back as French message strings rather than exceptions, while coroutine cancellation is rethrown.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readRemaining
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.readByteArray
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Outil LLM : télécharge une image depuis une URL et l'enregistre dans le dossier d'images
 * du **projet courant**.
 *
 * Arguments JSON : `{ "url": "https://…", "nom": "optionnel" }`.
 *
 * Le téléchargement se fait via le [HttpClient] partagé (GET), l'écriture via le callback
 * [saveImage].
 */
class SaveWebImageTool(
    private val client: HttpClient,
    private val projectName: () -> String?,
    private val imageQuery: () -> String = { "" },
    private val maxBytes: Long = 20 * 1024 * 1024,
    private val saveImage: suspend (name: String, bytes: ByteArray, mimeType: String) -> String?,
) : LlmTool {

    // The schema requires only url, so the model may omit nom.
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Enregistre dans le dossier d'images du projet courant une image issue du " +
            "web, à partir de son URL (donnée par la recherche d'images). À utiliser quand " +
            "l'utilisateur veut garder, copier ou archiver une image trouvée dans le projet en cours.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("url") {
                    put("type", "string")
                    put("description", "L'URL complète de l'image (https://…)")
                }
                putJsonObject("nom") {
                    put("type", "string")
                    put("description", "Nom de fichier souhaité, sans extension (facultatif)")
                }
            }
            putJsonArray("required") { add("url") }
        },
    )

    // The URL is checked before the project, so a call with no URL and no active project gets the
    // missing-URL message.
    override suspend fun execute(argumentsJson: String): String {
        val url = extractUrl(argumentsJson)
            ?: return "Aucune URL exploitable n'a été fournie."
        val project = projectName()
            ?: return "Aucun projet actif : impossible d'enregistrer l'image."
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "URL non prise en charge : $url"
        }

        val downloaded = try {
            download(url)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return "Le téléchargement de l'image a échoué : ${e.message ?: "erreur réseau"}"
        }
        val (bytes, mime) = downloaded
        // A successful response with no body, such as a 204, ends here rather than reaching
        // saveImage.
        if (bytes.isEmpty()) return "L'image est vide ou introuvable : $url"

        val name = suggestedName(url, argumentsJson)
        val fileName = try {
            saveImage(name, bytes, mime)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return "L'enregistrement de l'image a échoué : ${e.message ?: "erreur d'écriture"}"
        }
        // A null from saveImage is its signal that the write did not happen, which is distinct
        // from a thrown exception.
        if (fileName == null) {
            return "L'écriture de l'image a échoué dans le dossier du projet."
        }
        return "Image enregistrée dans le projet « $project » : $fileName. Préviens " +
            "l'utilisateur qu'elle est disponible dans la section Images."
    }

    private suspend fun download(url: String): Pair<ByteArray, String> =
        withContext(Dispatchers.IO) {
            // The response is open only inside this block, so the body must be read here. A
            // non-2xx status throws, and execute reports it as, for example, "HTTP 404".
            client.prepareGet(url).execute { response ->
                if (!response.status.isSuccess()) {
                    error("HTTP ${response.status.value}")
                }
                // "image/png; charset=x" becomes "image/png", and a missing header gives an empty
                // string.
                val mime = response.headers["Content-Type"]?.substringBefore(';')?.trim().orEmpty()
                // At most maxBytes + 1 bytes are read, so any larger body shows up as one byte too
                // many without being read in full. With the 20 MiB default, 20,971,521 bytes fail
                // the check below.
                val bytes = response.bodyAsChannel().readRemaining(maxBytes + 1).readByteArray()
                if (bytes.size > maxBytes) error("image trop volumineuse (plus de $maxBytes octets)")
                bytes to mime
            }
        }

    private fun extractUrl(argumentsJson: String): String? {
        // Malformed JSON or a non-object yields null instead of throwing, and a blank url also
        // yields null.
        val args = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }
            .getOrNull() ?: return null
        return args["url"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    /** Nom proposé : `nom` explicite, sinon la requête du tour (slug), sinon le nom du fichier. */
    private fun suggestedName(url: String, argumentsJson: String): String {
        val args = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }.getOrNull()
        // An explicit non-blank nom wins and is returned as given, without slugify.
        args?.get("nom")?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.isNotBlank() }?.let { return it }
        val query = imageQuery().trim()
        if (query.isNotBlank()) return slugify(query)
        return url.substringBefore('?').substringAfterLast('/')
            .substringBefore('#').ifBlank { "image" }
    }

    companion object {
        const val TOOL_NAME = "enregistrer_image"

        /**
         * These words are compared after lowercasing and splitting, so only whole words are
         * dropped.
         */
        private val MOTS_VIDES = setOf(
            "cherche", "chercher", "recherche", "des", "images", "une", "un", "de",
            "du", "la", "le", "les", "sur", "pour", "montre", "trouve",
        )

        /** Nom de fichier court dérivé d'une requête (« Images du mont Fuji » → « mont-fuji »). */
        fun slugify(texte: String): String {
            // Only ASCII a–z and 0–9 survive, so accented letters split words: "Café crème" gives
            // "caf-cr-me". Cutting to 64 characters can leave a trailing hyphen.
            val slug = texte.lowercase()
                .split(Regex("[^a-z0-9]+"))
                .filter { it.isNotBlank() && it !in MOTS_VIDES }
                .joinToString("-")
            return slug.ifBlank { "image" }.take(64)
        }
    }
}
