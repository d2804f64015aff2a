/*
 * Lets the model edit the current project's Markdown by sending one optional string per section
 * instead of the whole file. execute parses the JSON arguments and reads the current Markdown. For
 * each key it keeps the model's value, or else the body already under the matching heading or
 * subheading. It then rebuilds the full document with ProjectMarkdown.compose and passes it to
 * writeMarkdown. The string writeMarkdown returns is the tool's answer to the model; unparseable
 * arguments get an error message instead and nothing is read or written.
 */
package com.dortanex.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Outil exposé au modèle : « mettre à jour le fichier projet (projet.md) ». Le modèle ne réécrit pas
 * tout le Markdown : il fournit des champs par section, l'outil les reporte dans le gabarit
 * ([ProjectMarkdown]) en gardant le contenu actuel des champs omis.
 */
class UpdateProjectTool(
    private val projectName: () -> String,
    private val currentMarkdown: () -> String,
    private val writeMarkdown: suspend (String) -> String,
) : LlmTool {

    companion object {
        const val TOOL_NAME = "mettre_a_jour_projet"
    }

    /**
     * The schema lists six string properties and no required list, so an empty object is valid and
     * every section then falls back to its current content.
     */
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Met à jour le fichier projet.md du projet courant (description, objectifs, " +
            "tâches Todo/Doing/Done, notes). À utiliser dès que l'utilisateur demande de mettre à jour, " +
            "de noter ou d'organiser le projet. Fournis au moins les champs concernés ; les champs " +
            "omis gardent leur contenu actuel.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("description") {
                    put("type", "string"); put("description", "Description du projet")
                }
                putJsonObject("objectifs") {
                    put("type", "string"); put("description", "Objectifs, un par ligne, en puces Markdown")
                }
                putJsonObject("todo") {
                    put("type", "string"); put("description", "Tâches à faire, puces Markdown `- [ ]`")
                }
                putJsonObject("doing") {
                    put("type", "string"); put("description", "Tâches en cours, puces Markdown `- [ ]`")
                }
                putJsonObject("done") {
                    put("type", "string"); put("description", "Tâches terminées, puces Markdown cochées `- [x]`")
                }
                putJsonObject("notes") {
                    put("type", "string"); put("description", "Notes libres")
                }
            }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // Malformed JSON, or JSON that is not an object such as an array, throws inside
        // runCatching and yields null, which returns the message.
        val args = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }
            .getOrNull() ?: return "Arguments de mise à jour illisibles."
        // Read once, so all six fallbacks come from the same snapshot.
        val current = currentMarkdown()
        val updated = ProjectMarkdown.compose(
            name = projectName(),
            description = args.field("description", "Description", current),
            objectifs = args.field("objectifs", "Objectifs", current),
            todo = args.subField("todo", "Todo", current),
            doing = args.subField("doing", "Doing", current),
            done = args.subField("done", "Done", current),
            notes = args.field("notes", "Notes", current),
        )
        return writeMarkdown(updated)
    }

    /** Section [heading] : valeur fournie par le modèle, sinon inchangée. */
    private fun JsonObject.field(key: String, heading: String, current: String): String =
        primitive(key) ?: ProjectMarkdown.sectionBody(current, heading)

    /** Sous-section [heading]. Idem. */
    private fun JsonObject.subField(key: String, heading: String, current: String): String =
        primitive(key) ?: ProjectMarkdown.subSectionBody(current, heading)

    /** Contenu d'un champ, ou null s'il est absent ou vide. */
    private fun JsonObject.primitive(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
}
