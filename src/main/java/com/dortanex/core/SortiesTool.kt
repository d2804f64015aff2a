/*
 * Exposes an LLM tool that turns model-supplied JSON arguments into a request for the injected
 * search function, then wraps the returned text with instructions on how to present it aloud. The
 * spec tells the model which arguments exist, and execute reads those same French keys and maps
 * them to the English keys of the search request. A city takes priority; otherwise the device
 * position supplies coordinates. Every outcome is returned as a string, including a missing search
 * function, an unknown position and a search error; only cancellation is rethrown.
 */
package com.dortanex.core

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Outil « sorties » : recherche d'événements publics autour d'une ville ou de la position du
 * téléphone, via la fonction [search] fournie.
 */
class SortiesTool(
    private val search: (suspend (JsonObject) -> String)?,
    private val position: () -> Pair<Double, Double>?,
) : LlmTool {

    /**
     * JSON Schema of the arguments; each property name here must match a key read in execute, or
     * the model's value is silently ignored.
     */
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Sorties et tourisme : événements publics (concerts, spectacles, expositions, " +
            "ateliers, visites, balades, cinéma, sport, sorties en famille, festivals, marchés…) autour " +
            "de l'utilisateur ou d'une ville. Sans ville, la position du téléphone est utilisée. " +
            "Pour « que faire aujourd'hui / ce week-end près de chez moi ? » : appelle sans query " +
            "(idées variées par jour). Données OpenAgenda / Open Data Île-de-France " +
            "(et Allez on sort ! pour Lyon, Marseille, Toulouse, Nice, Nantes, Strasbourg, Montpellier, Bordeaux, Lille, Rennes, Toulon).",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("ville") {
                    put("type", "string")
                    put("description", "Ville ou code postal (facultatif : sinon position du téléphone)")
                }
                putJsonObject("quand") {
                    put("type", "string")
                    put("description", "today | tomorrow | weekend | AAAA-MM-JJ (défaut : 7 prochains jours)")
                }
                putJsonObject("types") {
                    put("type", "array")
                    put("items", buildJsonObject {
                        put("type", "string")
                        putJsonArray("enum") {
                            // This enum only guides the model: execute forwards the types array
                            // unchanged under "type" and does not check its entries against this
                            // list.
                            for (t in listOf(
                                "concert",
                                "spectacle",
                                "exposition",
                                "atelier",
                                "visite",
                                "conference",
                                "cinema",
                                "sport",
                                "jeunepublic",
                                "festival",
                                "nature",
                                "numerique",
                                "solidarite",
                            )) {
                                add(t)
                            }
                        }
                    })
                    put("description", "Types d'événements (facultatif). jeunepublic = enfants/famille, visite = visites/balades/patrimoine")
                }
                putJsonObject("query") {
                    put("type", "string")
                    put("description", "Mots libres (ex. jazz, marché de Noël, théâtre enfants)")
                }
                putJsonObject("gratuit") {
                    put("type", "boolean")
                    put("description", "Seulement les sorties gratuites")
                }
                putJsonObject("rayon_km") {
                    put("type", "number")
                    put("description", "Rayon de recherche en km (défaut 10 autour d'une ville, 20 autour de la position)")
                }
            }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        val fn = search
            ?: return "Les sorties nécessitent un compte Proappli Cloud (identifiant dans les Réglages)."
        // Malformed JSON, or JSON that is not an object, becomes an empty object, so the call
        // proceeds with no arguments and falls back on the device position.
        val obj = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        val ville = stringArg(obj, "ville")
        val query = stringArg(obj, "query")
        // The position is read only when no city was given, so a city always wins over
        // coordinates.
        val coords = if (ville.isEmpty()) position() else null
        if (ville.isEmpty() && coords == null) {
            return "Position inconnue (localisation non autorisée) : demande à l'utilisateur dans quelle ville chercher, puis rappelle l'outil avec ville."
        }
        val args = buildJsonObject {
            if (ville.isNotEmpty()) {
                put("city", ville)
            } else if (coords != null) {
                put("lat", coords.first)
                put("lon", coords.second)
            }
            // A blank quand is left out so the search applies its own default period.
            stringArg(obj, "quand").ifEmpty { null }?.let { put("when", it) }
            if (query.isNotEmpty()) put("query", query)
            (obj["types"] as? JsonArray)?.takeIf { it.isNotEmpty() }?.let { put("type", it) }
            // Both a JSON boolean true and the string "true" have content "true" and enable the
            // filter; values such as "True" or 1 do not.
            if (stringArg(obj, "gratuit") == "true") put("free_only", true)
            // Accepts a number or a numeric string, for example 15 or "15" giving 15.0; anything
            // unparsable is left out, so the search default radius applies.
            stringArg(obj, "rayon_km").toDoubleOrNull()?.let { put("radius_km", it) }
            // Sans requête ni types : demande des idées variées.
            if (query.isEmpty() && obj["types"] == null) {
                put("ideas", true)
            }
            // The result count is fixed at 10 and cannot be changed by the model.
            put("limit", 10)
        }
        // CancellationException is rethrown so coroutine cancellation still propagates; any other
        // exception is turned into a message the model can relay.
        val brief = try {
            fn(args)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return "Recherche de sorties impossible : ${e.message ?: "erreur serveur"}"
        }
        val where = ville.ifEmpty { "autour de la position de l'utilisateur" }
        // Only the first 6000 characters of the search reply are passed on, followed by the
        // presentation instructions.
        return "SORTIES ($where) :\n${brief.take(6000)}\n" +
            "Présente quelques idées à voix haute (titre, quand, où, prix) et cite la source. " +
            "Pas d'URL lues à voix haute. Si la réponse contient search_url (ville non couverte) : " +
            "ouvre-la avec page_web action=ouvrir, attendre puis action=lire."
    }

    /**
     * Returns the trimmed text of a primitive value, and "" when the key is missing or holds an
     * array or object.
     */
    private fun stringArg(obj: JsonObject, key: String): String =
        (obj[key] as? JsonPrimitive)?.content?.trim().orEmpty()

    companion object {
        const val TOOL_NAME = "sorties"
    }
}
