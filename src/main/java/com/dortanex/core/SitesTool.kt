/*
 * Exposes a local catalogue of websites as a tool a language model can call, with French text
 * replies. execute parses the JSON arguments and branches on the action. Each branch calls the
 * database returned by the constructor's factory, always on the IO dispatcher. stringValue reads
 * each argument, so fields of the wrong shape count as missing. renderSites turns the list and
 * search results into one line per site, and those lines carry the uid that update needs.
 */
package com.dortanex.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The database is supplied as a function, and execute calls it again on every invocation rather
 * than holding one instance.
 */
class SitesTool(
    private val database: () -> ApplicationDatabase
) : LlmTool {
    /**
     * Only action is required by the schema, so every branch must handle its own missing fields.
     */
    override val spec = LlmToolSpec(
        TOOL_NAME,
        "Catalogue local des sites connus et consultés. Utilise resolve avant d'ouvrir un site nommé à l'oral pour obtenir son URL canonique. list montre les plus consultés ; search cherche par nom, phonétique, alias, catégorie ou mots-clés. add et update servent à gérer le catalogue explicitement.",
        buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("action") {
                    put("type", "string")
                    put("enum", buildJsonArray {
                        add("list")
                        add("search")
                        add("resolve")
                        add("add")
                        add("update")
                    })
                }
                putJsonObject("query") {
                    put("type", "string")
                    put("description", "Nom prononcé, alias, catégorie ou mots-clés.")
                }
                putJsonObject("uid") {
                    put("type", "string")
                    put("description", "UID d'un site renvoyé par search/list, requis pour update.")
                }
                // These keys match the WebsiteRecord fields that add and update read, and each is
                // declared as a plain string.
                listOf("nom", "prononciation", "aliases", "mots_cles", "description", "categorie", "url").forEach {
                    putJsonObject(it) {
                        put("type", "string")
                    }
                }
                putJsonObject("limit") {
                    put("type", "integer")
                    put("description", "Nombre maximal de sites retournés (défaut 20).")
                }
            }
            putJsonArray("required") {
                add("action")
            }
        }
    )

    /**
     * Unreadable JSON produces a message instead of an exception, so the model can still get a
     * reply and retry.
     */
    override suspend fun execute(argumentsJson: String): String {
        val arguments = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull() ?: return "Paramètres de sites web illisibles."
        // Lowercasing lets "LIST" match; a missing action becomes empty and falls through to the
        // else branch.
        val action = arguments.stringValue("action")?.lowercase().orEmpty()
        val query = arguments.stringValue("query").orEmpty().trim()
        // A number arrives as primitive content and is parsed as text: 5 gives 5, 0 is raised to
        // 1, 500 is capped at 100, and 2.5 or "abc" fall back to 20.
        val limit = arguments.stringValue("limit")
            ?.toIntOrNull()
            ?.coerceIn(1, MAX_RESULTS)
            ?: DEFAULT_LIMIT
        // The factory is called on the IO dispatcher, in the same way as every database call
        // below.
        val database = withContext(Dispatchers.IO) { database() }

        return when (action) {
            "list" -> {
                val sites = withContext(Dispatchers.IO) { database.listWebsites(limit) }
                sites.renderSites("Aucun site enregistré.")
            }
            "search" -> {
                // This return leaves execute entirely with the prompt, skipping the database
                // search.
                if (query.isBlank()) return "Précise le nom ou la prononciation du site."
                val sites = withContext(Dispatchers.IO) { database.searchWebsites(query, limit) }
                sites.renderSites("Aucun site trouvé pour « $query ».")
            }
            "resolve" -> {
                if (query.isBlank()) return "Précise le nom prononcé du site."
                // A null result covers both no match and several matches, so the reply tells the
                // model not to invent a domain.
                val site = withContext(Dispatchers.IO) { database.resolveWebsite(query) }
                    ?: return "Site ambigu ou inconnu : « $query ». Ne devine pas le domaine ; demande une précision ou une URL complète."
                // Blank pronunciation is shown as a placeholder so the sentence stays well formed.
                val pronunciation = site.prononciation.ifBlank { "prononciation non renseignée" }
                "Site reconnu : ${site.nom} ($pronunciation), URL canonique : ${site.url}"
            }
            "add" -> {
                val name = arguments.stringValue("nom").orEmpty().trim()
                val url = arguments.stringValue("url").orEmpty().trim()
                // Only name and URL are trimmed and checked; the optional fields are stored
                // exactly as sent, or as empty strings.
                if (name.isBlank() || url.isBlank()) {
                    "Pour ajouter un site, précise son nom et son URL canonique."
                } else {
                    try {
                        val site = withContext(Dispatchers.IO) {
                            database.createWebsite(
                                WebsiteRecord(
                                    nom = name,
                                    prononciation = arguments.stringValue("prononciation").orEmpty(),
                                    aliases = arguments.stringValue("aliases").orEmpty(),
                                    mots_cles = arguments.stringValue("mots_cles").orEmpty(),
                                    description = arguments.stringValue("description").orEmpty(),
                                    categorie = arguments.stringValue("categorie").orEmpty(),
                                    url = url
                                )
                            )
                        }
                        "Site ajouté au catalogue : ${site.nom}, ${site.url}."
                    } catch (error: Exception) {
                        // The exception's own message is passed back to the model as the reply,
                        // with a generic text when it has none.
                        error.message ?: "Impossible d'ajouter ce site."
                    }
                }
            }
            "update" -> {
                // Trimming means a uid padded with spaces still finds its record.
                val uid = arguments.stringValue("uid")?.trim().orEmpty()
                if (uid.isBlank()) return "Précise l'UID d'un site renvoyé par le catalogue."
                val existing = withContext(Dispatchers.IO) { database.getWebsite(uid) }
                    ?: return "Site introuvable. Cherche-le d'abord dans le catalogue."
                // Merge rule: a field that is absent, null or not a primitive keeps its stored
                // value. Any string that is sent replaces it, even an empty one, and these values
                // are not trimmed.
                val updated = existing.copy(
                    nom = arguments.stringValue("nom") ?: existing.nom,
                    prononciation = arguments.stringValue("prononciation") ?: existing.prononciation,
                    aliases = arguments.stringValue("aliases") ?: existing.aliases,
                    mots_cles = arguments.stringValue("mots_cles") ?: existing.mots_cles,
                    description = arguments.stringValue("description") ?: existing.description,
                    categorie = arguments.stringValue("categorie") ?: existing.categorie,
                    url = arguments.stringValue("url") ?: existing.url
                )
                try {
                    val saved = withContext(Dispatchers.IO) { database.updateWebsite(updated) }
                    // The reply echoes the merged record rather than re-reading it from the
                    // database; false from updateWebsite means the save did not happen.
                    if (saved) "Site modifié : ${updated.nom}, ${updated.url}."
                    else "Le site n'a pas pu être modifié."
                } catch (error: Exception) {
                    error.message ?: "Impossible de modifier ce site."
                }
            }
            else -> "Choisis une action : list, search, resolve, add ou update."
        }
    }

    // A field sent as an array or object reads as absent.
    private fun JsonObject.stringValue(name: String) = (this[name] as? JsonPrimitive)?.contentOrNull

    /**
     * The caller picks the empty-list message, so list and search each report "nothing found" in
     * their own words.
     */
    private fun List<WebsiteRecord>.renderSites(emptyMessage: String) = if (isEmpty()) {
        emptyMessage
    } else {
        joinToString(separator = "\n") { site ->
            buildString {
                // The uid is always printed because update cannot locate a site without it.
                append("${site.nom} — ${site.url} — uid=${site.uid}")
                if (site.prononciation.isNotBlank()) append(" — prononcé « ${site.prononciation} »")
                if (site.categorie.isNotBlank()) append(" — ${site.categorie}")
                // The visit count is always shown, even when it is zero, unlike the optional text
                // fields.
                append(" — ${site.visitCount} visite(s)")
                if (site.aliases.isNotBlank()) append(" — alias : ${site.aliases}")
                if (site.mots_cles.isNotBlank()) append(" — mots-clés : ${site.mots_cles}")
                // Long descriptions are cut to 180 characters to keep each line short.
                if (site.description.isNotBlank()) append(" — ${site.description.take(MAX_DESCRIPTION_CHARACTERS)}")
            }
        }
    }

    private companion object {
        const val TOOL_NAME = "sites_web"
        const val DEFAULT_LIMIT = 20
        /**
         * Upper bound for limit; larger requests are clamped to this value, not rejected.
         */
        const val MAX_RESULTS = 100
        const val MAX_DESCRIPTION_CHARACTERS = 180
    }
}
