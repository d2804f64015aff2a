/*
 * Implements a model-callable tool that asks a relay server for the latest articles of the user's
 * selected RSS sources, optionally filtered by a subject, and turns the reply into French text for
 * the model. The execute method checks the settings gate and the source list, reads the optional
 * subject from the tool-call arguments, and posts one JSON request. It then maps each outcome
 * (network failure, 403, other HTTP error, empty result, articles) to an instruction string. The
 * private helpers share the LlmJson parser and return an empty list or null when the body is not a
 * JSON object. The onResults callback receives the subject and the parsed articles only when at
 * least one article is found.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.concurrent.CancellationException

/**
 * Outil "actualites" : récupère la UNE des médias préférés de l'utilisateur (les
 * derniers articles de ses sources RSS choisies dans les Réglages) via le relais
 * serveur, et la met en forme pour le modèle.
 *
 * ATTENTION au vocabulaire : les RSS ne contiennent que la UNE, pas d'outil de
 * recherche. Si le relais renvoie un avertissement ("info"), ce module le
 * transmet tel quel au modèle.
 */
class NewsTool(
    private val client: HttpClient,
    private val settings: SearchSettings,
    /** URL RSS des sources sélectionnées (lues à chaque appel). */
    private val sourceUrls: () -> List<String>,
    private val count: Int = 10,
    private val onResults: ((query: String, articles: List<NewsArticle>) -> Unit)? = null
) : LlmTool {

    /**
     * The schema declares sujet as its only property and lists no required fields, so the model
     * may call the tool with an empty object.
     */
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description =
            "Affiche la UNE des médias préférés de l'utilisateur (les derniers " +
                "articles de ses sources, choisies dans les Réglages). " +
                "ATTENTION : les flux RSS ne contiennent que la une, PAS un " +
                "moteur de recherche — si l'utilisateur cherche l'actualité " +
                "D'UN SUJET précis, utilise plutôt recherche_web (Brave). Le " +
                "paramètre sujet est FACULTATIF : sans sujet = la une complète ; " +
                "avec un sujet = seulement les articles de la une qui parlent de " +
                "ce sujet (peut être vide, et c'est honnête : propose alors " +
                "recherche_web).",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("sujet") {
                    put("type", "string")
                    put(
                        "description",
                        "Sujet facultatif : l'actualité porte sur ce sujet en priorité"
                    )
                }
            }
        }
    )

    /**
     * Every branch returns a string meant for the model rather than throwing a request failure;
     * cancellation is rethrown.
     */
    override suspend fun execute(argumentsJson: String): String {
        if (!settings.isEnabled) {
            return "Les actualités proviennent des sources de Nuvora Service, " +
                "une fonctionnalité réservée aux abonnés. Dis à l'utilisateur, " +
                "en une phrase : « Les actualités nécessitent un abonnement " +
                "Nuvora Service. Vous pouvez en prendre un sur nuvora.example. »"
        }
        // The lambda is called on each execution, so a change to the selected sources takes effect
        // on the next call without rebuilding the tool.
        val sources = sourceUrls()
        if (sources.isEmpty()) {
            return "Aucune source d'actualité sélectionnée : l'utilisateur " +
                "peut en cocher dans les Réglages (Sources d'actualité)."
        }
        // Unparseable arguments, a missing or null sujet, or a whitespace-only value all become an
        // empty subject, which is sent as an empty q and selects the unfiltered heading below.
        val sujet = extractSujet(argumentsJson)

        val response = try {
            // Credentials travel in the JSON body, not in headers; count comes from the
            // constructor and defaults to ten, and sources keeps the order returned by sourceUrls.
            val body = buildJsonObject {
                put("app", "Nuvora Chat")
                put("login", settings.login)
                put("passe", settings.password)
                put("mode", "actus")
                put("q", sujet)
                put("count", count)
                put("format", "json")
                put("sources", buildJsonArray { sources.forEach { add(it) } })
            }.toString()
            client.post(settings.endpoint) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return "La récupération des actualités a échoué : " +
                (e.message ?: "erreur réseau")
        }

        if (!response.status.isSuccess()) {
            // Only a 403 body is read, for its error field, with "compte non autorisé" used when
            // none is found; any other non-2xx code yields just the number, e.g. "(HTTP 502)."
            if (response.status.value == 403) {
                val err = extractError(response.bodyAsText())
                return "Les actualités sont refusées : " +
                    (err ?: "compte non autorisé")
            }
            return "La récupération des actualités a échoué (HTTP " +
                "${response.status.value})."
        }

        // The body is read once and parsed twice: once for the results array and once for the
        // optional info field.
        val json = response.bodyAsText()
        val articles = parseArticles(json)
        val info = runCatching {
            LlmJson.instance.parseToJsonElement(json)
                .jsonObject["info"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        // With no articles, an info message is taken as the relay explaining that the subject
        // matched nothing, so the model is told to offer recherche_web; without info, a plain
        // "nothing available" message is returned.
        if (articles.isEmpty()) {
            return buildString {
                if (info != null) {
                    append(info)
                    append(
                        ". Dis à l'utilisateur qu'aucun article de sa une " +
                            "ne parle de ce sujet, et propose-lui de chercher " +
                            "l'actualité du sujet sur le web avec l'outil " +
                            "recherche_web."
                    )
                } else {
                    append("Aucune actualité disponible pour le moment.")
                }
            }
        }

        // Skipped on every error or empty path above, and called before the reply text is built.
        onResults?.invoke(sujet, articles)

        return buildString {
            // An info note replaces the heading even when articles exist, so the subject heading
            // appears only when the relay sent no info.
            if (info != null) {
                append("Note : ").append(info).append(".\n")
            } else if (sujet.isNotBlank()) {
                append("Actualités récentes sur « ").append(sujet).append(" » :")
            } else {
                append("Actualités récentes des sources de l'utilisateur :")
            }
            append('\n')
            // Numbering starts at 1: an article from source "A" titled "T" dated "D" renders as
            // "1. [A] T (D)", then its URL on the next line, then the excerpt only if it is not
            // blank.
            articles.forEachIndexed { i, a ->
                append(i + 1).append(". [").append(a.source).append("] ")
                append(a.titre)
                append(" (").append(a.date).append(")\n")
                append(a.url)
                if (a.extrait.isNotBlank()) {
                    append('\n').append(a.extrait)
                }
                append('\n')
            }
            append("Présente ces actualités brièvement en français, source par source.")
        }
    }

    private fun extractSujet(argumentsJson: String): String {
        val obj = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull() ?: return ""
        return (obj["sujet"]?.jsonPrimitive?.contentOrNull ?: "").trim()
    }

    /**
     * Returns null when the body is not a JSON object or has no error field, letting the caller
     * substitute its default text.
     */
    private fun extractError(body: String): String? {
        val obj = runCatching {
            LlmJson.instance.parseToJsonElement(body).jsonObject
        }.getOrNull() ?: return null
        return obj["error"]?.jsonPrimitive?.contentOrNull
    }

    /**
     * Entries without a non-blank url are dropped, and other missing fields become empty strings,
     * so a result carrying only a url still renders with a blank title, date and source; a missing
     * results array gives an empty list.
     */
    private fun parseArticles(body: String): List<NewsArticle> {
        val obj = runCatching {
            LlmJson.instance.parseToJsonElement(body).jsonObject
        }.getOrNull() ?: return emptyList()
        return obj["results"]
            ?.jsonArray
            ?.mapNotNull { element ->
                val o = element.jsonObject
                val url = o["url"]?.jsonPrimitive?.contentOrNull.orEmpty()
                if (url.isBlank()) {
                    null
                } else {
                    NewsArticle(
                        titre = o["titre"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        url = url,
                        extrait = o["extrait"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        date = o["date"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        source = o["source"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    )
                }
            }
            ?: emptyList()
    }

    companion object {
        /**
         * Used as the spec name, which is the name the model uses to call this tool.
         */
        const val TOOL_NAME = "actualites"
    }
}
