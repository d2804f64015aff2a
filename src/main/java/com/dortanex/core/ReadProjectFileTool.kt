package com.dortanex.core

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Lecture seule d'un fichier du projet : le modèle consulte le contenu
 * avant de le corriger ou d'en supprimer une partie. Tolère les erreurs
 * de saisie du modèle (et de la dictée) sur le nom passé.
 */
class ReadProjectFileTool(private val files: ProjectFileStore) : LlmTool {

    /**
     * The parameter key "nom" here must match the key read in execute.
     */
    override val spec = LlmToolSpec(
        name = NAME,
        description = "Lit le contenu d'un fichier du projet. À utiliser avant de le corriger " +
            "ou d'en supprimer une partie.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("nom") {
                    put("type", "string")
                    put(
                        "description",
                        "Chemin du fichier, par exemple documents/<projet>/notes.md ou " +
                            "webpages/index.html. Un simple nom suffit si le contexte est " +
                            "clair (notes.md, index.html) ; un nom approché ou dicté (« " +
                            "patient paul lefort ») est aussi retrouvé",
                    )
                }
            }
            putJsonArray("required") { add("nom") }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // A missing or unreadable name produces a text reply for the model instead of an
        // exception, even though "nom" is declared required.
        val name = stringArgument(argumentsJson, "nom")
            ?: return "Aucun nom de fichier fourni."
        // When the tolerant lookup finds nothing, the reply comes from notFound instead of an
        // error.
        val found = files.readTolerant(name)
            ?: return files.notFound(name)
        val (path, content) = found
        // The path shown is the one actually found, which may differ from the approximate name
        // given; "---" fences the content.
        return "Contenu de « $path » :\n---\n$content\n---"
    }

    companion object {
        const val NAME = "lire_fichier_projet"
    }
}
