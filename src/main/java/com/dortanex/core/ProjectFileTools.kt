package com.dortanex.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Les outils de fichiers du projet. */
object ProjectFileTools {

    /**
     * Each call builds fresh tool instances sharing the same store.
     */
    fun all(files: ProjectFileStore): List<LlmTool> = listOf(
        ListProjectFilesTool(files),
        ReadProjectFileTool(files),
        WriteProjectFileTool(files),
        DeleteProjectFileTool(files),
    )
}

/**
 * Lecture TOLÉRANTE d'un fichier: d'abord le nom tel quel, puis le fichier
 * que le modèle visait le mieux. Renvoie le VRAI nom trouvé avec son
 * contenu, `null` si rien ne ressemble.
 */
suspend fun ProjectFileStore.readTolerant(name: String): Pair<String, String>? {
    // Exact name first, so an existing file is never replaced by a guess.
    read(name)?.let { return name to it }
    val guess = FileNameMatcher.bestMatch(name, list()) ?: return null
    // Returns the guessed name, not the requested one, and null if that file can't be read.
    return (read(guess) ?: return null)?.let { guess to it }
}

/**
 * Le message d'échec d'une lecture ratée: les fichiers les plus proches
 * quand il y en a, sinon un renvoi vers la liste.
 */
suspend fun ProjectFileStore.notFound(name: String): String {
    val suggestions = FileNameMatcher.suggestions(name, list())
    return if (suggestions.isEmpty()) {
        "Fichier introuvable : $name. Utilise lister_fichiers_projet pour voir les fichiers disponibles."
    } else {
        "Fichier introuvable : $name. Fichiers proches (demande lequel à l'utilisateur) :\n" +
            suggestions.joinToString("\n") { "- $it" }
    }
}

/** Le champ [key] d'un appel d'outil, ou `null` s'il est absent ou vide. */
internal fun stringArgument(argumentsJson: String, key: String): String? =
    (runCatching {
        // Malformed or non-object JSON gives null instead of throwing, as do JSON null and
        // non-primitive values.
        LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
    }.getOrNull()?.get(key) as? JsonPrimitive)
        ?.contentOrNull
        ?.takeIf { it.isNotBlank() }
