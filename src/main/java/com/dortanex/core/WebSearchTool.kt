/*
 * Implements a search tool that the LLM can call: execute reads a query and a search type from the
 * argument JSON, stops early with a message when settings disable search, POSTs a JSON payload to
 * the configured endpoint and turns the reply into text for the model. An image search that yields
 * at least one usable thumbnail passes the list to onImages and returns Markdown image lines.
 * Every other reply, including an image search with no thumbnails, goes through formatResults.
 * Problems are returned as French sentences, not thrown, except coroutine cancellation.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Tool de recherche web exposé au LLM : le LLM appelle cet outil et reçoit les titres,
 * extraits et sources renvoyés par le service de recherche.
 */
class WebSearchTool(
    private val client: HttpClient,
    private val settings: SearchSettings,
    private val count: Int = 5,
    // Reçoit la requête et les images trouvées par une recherche de type « images ».
    private val onImages: ((query: String, results: List<WebImageResult>) -> Unit)? = null,
) : LlmTool {

    /**
     * The schema declares only requete as required, so a call without type is valid and
     * extractType then falls back to "web".
     */
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Recherche générique d'informations à jour sur Internet : faits " +
            "précis, prix, horaires, un lieu, une personne, une information dont tu " +
            "n'es pas certain. NE PAS utiliser pour l'actualité : dans ce cas, utilise " +
            "l'outil « actualites » (sources préférées de l'utilisateur), sauf demande " +
            "explicite d'une recherche web générique. Le parametre type permet de " +
            "chercher des images ou des videos.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("requete") {
                    put("type", "string")
                    put("description", "La requête de recherche, formulée en français")
                }
                putJsonObject("type") {
                    put("type", "string")
                    // These four values mirror SEARCH_TYPES; a value listed here but missing there
                    // would be silently turned into "web".
                    put("enum", buildJsonArray {
                        add("web"); add("images"); add("news"); add("videos")
                    })
                    put("description",
                        "web (défaut) : pages web ; images : rechercher des images ; " +
                            "news : actualités ; videos : vidéos")
                }
            }
            putJsonArray("required") { add("requete") }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // The argument JSON is parsed here and again in extractType; both calls return a fallback
        // instead of throwing on malformed input.
        val query = extractQuery(argumentsJson)
            ?: return "Aucune requête exploitable n'a été fournie."
        val type = extractType(argumentsJson)
        // This check runs after query extraction, so when search is disabled, a call without a
        // usable query still gets the missing-query message.
        if (!settings.isEnabled) {
            return "La recherche web passe par les serveurs de Orbite Services, une " +
                "fonctionnalité réservée aux abonnés. Dis à l'utilisateur, en une phrase : " +
                "« La recherche web nécessite un abonnement Orbite Services (orbite.example). " +
                "Sans abonnement, je réponds avec mes connaissances. »"
        }
        val response = try {
            requestSearch(query, type)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            return "La recherche web a échoué : ${cause.message ?: "erreur réseau"}"
        }
        if (!response.status.isSuccess()) {
            // Only a 403 reply has its body read, to pass the server's "error" text to the model,
            // with a default when that text is absent.
            if (response.status.value == 403) {
                val detail = extractError(response.bodyAsText()) ?: "compte non autorisé"
                return "La recherche web est refusée : $detail"
            }
            return "La recherche web a échoué (HTTP ${response.status.value})."
        }
        val body = response.bodyAsText()
        // If no result has a thumbnail, control falls through to formatResults, so the model still
        // receives a numbered text list or the no-result message.
        if (type == "images") {
            val images = parseImages(body)
            if (images.isNotEmpty()) {
                // The callback gets the same list before the text is built, and only when the list
                // is non-empty.
                onImages?.invoke(query, images)
                return buildString {
                    append("Voici ").append(images.size).append(" images trouvées pour « ")
                        .append(query).append(" ». AFFICHE-LES DANS TA RÉPONSE en ")
                        .append("insérant EXACTEMENT, sur des lignes séparées, la ")
                        .append("syntaxe ![titres](url de la vignette) pour chacune ")
                        .append("— l'application les affichera dans le fil de la ")
                        .append("discussion. Présente ensuite chaque image en une ")
                        .append("phrase, et signale que l'utilisateur peut demander ")
                        .append("« enregistre la image N dans mon projet » pour la ")
                        .append("garder :\n")
                    // Each line uses the thumbnail URL, not the original; a blank title becomes
                    // "(sans titre)", e.g. titre "Tour", vignette "v.jpg" gives "![Tour](v.jpg)".
                    images.forEach { image ->
                        append("![").append(image.titre.ifBlank { "(sans titre)" })
                            .append("](").append(image.vignette).append(")\n")
                    }
                }
            }
        }
        return formatResults(body)
    }

    /**
     * The payload is serialised to a string and sent with an explicit JSON content type; type is
     * already one of SEARCH_TYPES and count comes from the constructor (default 5).
     */
    private suspend fun requestSearch(query: String, type: String): HttpResponse {
        val endpoint = settings.endpoint
        val payload = buildJsonObject {
            put("app", "Orbite Parole")
            put("login", settings.login)
            put("passe", settings.password)
            put("q", query)
            put("count", count)
            put("type", type)
            put("format", "json")
        }
        return client.post {
            url(endpoint)
            contentType(ContentType.Application.Json)
            setBody(payload.toString())
        }
    }

    /**
     * Returns null when the body is not a JSON object or has no string "error" field, letting the
     * caller use its default wording.
     */
    private fun extractError(body: String): String? =
        runCatching { LlmJson.instance.parseToJsonElement(body).jsonObject }
            .getOrNull()?.get("error")?.jsonPrimitive?.contentOrNull

    private fun extractQuery(argumentsJson: String): String? {
        val parsed = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }
            .getOrNull() ?: return null
        // Keys are tried in QUERY_KEYS order and blank values are skipped, so {"requete":"
        // ","q":"météo"} yields "météo".
        return QUERY_KEYS.firstNotNullOfOrNull { key ->
            parsed[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        }
    }

    private fun extractType(argumentsJson: String): String {
        val parsed = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }
            .getOrNull() ?: return "web"
        // Lowercasing accepts "Images" as "images"; a missing, unknown or non-string type becomes
        // "web".
        val raw = parsed["type"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: return "web"
        return if (raw in SEARCH_TYPES) raw else "web"
    }

    // Extraction des champs image : un résultat sans vignette exploitable est ignoré.
    private fun parseImages(body: String): List<WebImageResult> {
        // An unreadable body or one without a results array yields an empty list, which sends
        // execute to the text formatting path.
        val parsed = runCatching { LlmJson.instance.parseToJsonElement(body).jsonObject }
            .getOrNull() ?: return emptyList()
        val results = parsed["results"]?.jsonArray ?: return emptyList()
        return results.mapNotNull { element ->
            val obj = element.jsonObject
            val vignette = obj.str("image")
            // A blank thumbnail drops the entry; a blank original becomes null, and a missing or
            // non-integer width or height becomes 0.
            if (vignette.isBlank()) null else WebImageResult(
                titre = obj.str("titre"),
                pageUrl = obj.str("url"),
                vignette = vignette,
                originale = obj.str("original").takeIf { it.isNotBlank() },
                largeur = obj["largeur"]?.jsonPrimitive?.intOrNull ?: 0,
                hauteur = obj["hauteur"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }
    }

    // Met en forme la réponse JSON pour le LLM :
    // { results: [ { titre, url, extrait, image, original, date } ] }.
    // Les champs image sont inclus quand ils sont présents.
    private fun formatResults(body: String): String {
        val parsed = runCatching { LlmJson.instance.parseToJsonElement(body).jsonObject }
            .getOrNull() ?: return "Réponse de recherche illisible."
        val items = parsed["results"]?.jsonArray
        // Covers both a missing results field and an empty array.
        if (items.isNullOrEmpty()) return "Aucun résultat trouvé."
        return items.mapIndexed { index, element ->
            val obj = element.jsonObject
            val titre = obj.str("titre")
            val url = obj.str("url")
            val extrait = obj.str("extrait")
            val date = obj.str("date")
            val image = obj.str("image")
            val original = obj.str("original")
            buildString {
                // Numbering starts at 1; an entry with titre "A", date "2 mai" and url "u" renders
                // as "1. A (2 mai)" then "Source : u".
                append(index + 1).append(". ").append(titre)
                if (date.isNotBlank()) append(" (").append(date).append(")")
                if (extrait.isNotBlank()) append('\n').append(extrait)
                if (url.isNotBlank()) append("\nSource : ").append(url)
                if (image.isNotBlank()) append("\nVignette : ").append(image)
                if (original.isNotBlank()) append("\nImage : ").append(original)
            }
        }.joinToString("\n\n")
    }

    /**
     * Returns an empty string for a missing key or JSON null, which is why callers test isBlank
     * rather than null.
     */
    private fun JsonObject.str(key: String): String =
        get(key)?.jsonPrimitive?.contentOrNull ?: ""

    companion object {
        const val TOOL_NAME = "recherche_web"

        /**
         * Order matters: the first key holding a non-blank string wins.
         */
        private val QUERY_KEYS = listOf("requete", "query", "q")
        /**
         * Must stay in step with the enum in spec, since extractType accepts only these values.
         */
        private val SEARCH_TYPES = listOf("web", "images", "news", "videos")
    }
}
