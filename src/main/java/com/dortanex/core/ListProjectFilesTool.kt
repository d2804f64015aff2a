package com.dortanex.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Liste les fichiers du projet courant : le modèle y trouve le chemin exact
 * d'un fichier avant de le lire, de l'écrire ou de le supprimer.
 */
class ListProjectFilesTool(private val files: ProjectFileStore) : LlmTool {

    /**
     * The tool takes no argument: an empty object schema.
     */
    override val spec = LlmToolSpec(
        name = NAME,
        description = "Liste les fichiers du projet courant (projet.md, notes, fichiers web). " +
            "À utiliser pour connaître le chemin exact d'un fichier avant de le lire, de le " +
            "modifier ou de le supprimer.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {}
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // The arguments are ignored: the listing is always the whole project.
        val names = files.list()
        if (names.isEmpty()) return "Aucun fichier dans le projet."
        // One "- path" line per file, the same shape as the suggestions of notFound.
        return "Fichiers du projet :\n" + names.joinToString("\n") { "- $it" }
    }

    companion object {
        const val NAME = "lister_fichiers_projet"
    }
}
