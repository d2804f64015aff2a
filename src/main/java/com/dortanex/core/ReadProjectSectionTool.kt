/*
 * Gives the language model a tool that reads one part of the current project's projet.md on
 * demand. The spec declares a single required "section" string argument. execute parses that
 * argument, normalises it with canonical, fetches the markdown fresh from the supplier and
 * extracts the matching section or subsection through ProjectMarkdown. Every failure, such as
 * unreadable arguments, a blank file or an unknown section, comes back as a French message string
 * rather than an exception.
 */
package com.dortanex.core

import java.text.Normalizer
import java.util.Locale
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Outil de lecture à la demande du fichier projet.md du projet courant :
 * objectifs, tâches ou notes ne sont lus qu'au besoin, quand le modèle appelle
 * l'outil.
 *
 * Le contenu est réévalué à chaque appel : un projet modifié pendant la session
 * est relu à jour.
 */
class ReadProjectSectionTool(
    private val projectName: () -> String,
    private val currentMarkdown: () -> String,
) : LlmTool {

    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Lit une partie du fichier projet.md du projet courant : objectifs, " +
            "tâches (à faire, en cours, terminées) ou notes. Tu connais déjà la description du " +
            "projet. À appeler SEULEMENT quand la question porte sur les objectifs, " +
            "l'avancement, les tâches ou les notes du projet ; jamais pour les autres questions.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("section") {
                    put("type", "string")
                    put(
                        "description",
                        "objectifs, taches (les trois listes), todo, doing, done, notes, ou tout",
                    )
                    // The allowed values come from SECTIONS, so this schema and the error messages
                    // list the same keys.
                    putJsonArray("enum") { SECTIONS.forEach { add(it) } }
                }
            }
            putJsonArray("required") { add("section") }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // Any problem yields the prompt message instead of throwing: a parse error, a missing key,
        // a non-primitive value, a JSON null or a blank string.
        val requested = runCatching {
            (LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject["section"] as? JsonPrimitive)
                ?.contentOrNull
        }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: return "Précise la section à lire : ${SECTIONS.joinToString(", ")}."

        // The markdown is fetched again on each call, and a blank file returns early, before any
        // section lookup.
        val md = currentMarkdown()
        if (md.isBlank()) return "Le fichier projet.md est vide."

        // A value that passes parsing but not canonical lands in the else branch. For example,
        // {"section": 3} gives "3", which canonical strips to an empty string, so the reply is
        // "Section inconnue « 3 »".
        val (title, body) = when (canonical(requested)) {
            "objectifs" -> "Objectifs" to ProjectMarkdown.sectionBody(md, "Objectifs")
            "taches" -> "Tâches" to ProjectMarkdown.sectionBody(md, "Tâches")
            "todo" -> "Tâches à faire" to ProjectMarkdown.subSectionBody(md, "Todo")
            "doing" -> "Tâches en cours" to ProjectMarkdown.subSectionBody(md, "Doing")
            "done" -> "Tâches terminées" to ProjectMarkdown.subSectionBody(md, "Done")
            "notes" -> "Notes" to ProjectMarkdown.sectionBody(md, "Notes")
            "description" -> "Description" to ProjectMarkdown.sectionBody(md, "Description")
            "tout" -> "Fichier complet" to md.trim().let {
                // Only the whole-file case is capped: a trimmed file of 10,000 characters returns
                // its first 8,000 characters followed by the truncation marker.
                if (it.length > MAX_FULL_CHARS) it.take(MAX_FULL_CHARS) + "\n[… fichier tronqué]" else it
            }
            else -> return "Section inconnue « $requested ». Valeurs possibles : ${SECTIONS.joinToString(", ")}."
        }
        // The body is trimmed and shown as "(vide)" when nothing remains, so a missing section
        // still gets a framed reply.
        return "$title de projet.md (projet « ${projectName()} ») :\n---\n${body.trim().ifEmpty { "(vide)" }}\n---"
    }

    /** Normalise la section demandée par le modèle (casse, accents, singulier/pluriel) vers une clé canonique. */
    private fun canonical(raw: String): String {
        // NFD splits accented letters into a base letter plus combining marks, which are then
        // dropped along with every character outside a–z. So "À faire" becomes "afaire" and "En
        // cours" becomes "encours".
        val s = Normalizer.normalize(raw.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").replace(Regex("[^a-z]"), "")
        // Unlisted strings are returned unchanged and reach execute's unknown-section branch.
        return when (s) {
            "objectif", "objectifs" -> "objectifs"
            "tache", "taches" -> "taches"
            "todo", "afaire", "faire", "encore" -> "todo"
            "doing", "encours", "encour" -> "doing"
            "done", "terminee", "terminees", "termine", "termines",
            "faite", "faites", "fait", "faits", "fini", "finie", "finis", "finies" -> "done"
            "note", "notes" -> "notes"
            "description", "desc" -> "description"
            "tout", "tous", "all", "complet", "fichier" -> "tout"
            else -> s
        }
    }

    companion object {
        const val TOOL_NAME = "lire_projet"
        val SECTIONS = listOf("objectifs", "taches", "todo", "doing", "done", "notes", "tout")
        const val MAX_FULL_CHARS = 8000
    }
}
