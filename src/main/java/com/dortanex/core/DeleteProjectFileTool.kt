/*
 * Exposes project-file deletion as an LLM tool. The spec advertises a JSON-schema object with one
 * required string parameter, "nom", and execute takes that value from the raw arguments JSON and
 * passes it to the store.
 */
package com.dortanex.core

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class DeleteProjectFileTool(private val files: ProjectFileStore) : LlmTool {
    override val spec = LlmToolSpec(
        name = NAME,
        description = "Supprime un fichier du projet. À utiliser uniquement quand l'utilisateur demande explicitement de supprimer le fichier entier.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("nom") {
                    put("type", "string")
                    put("description", "Nom du fichier à supprimer")
                }
            }
            putJsonArray("required") { add("nom") }
        },
    )
    /**
     * If stringArgument yields null, the elvis operator returns a fixed French message and delete
     * is never called; otherwise the store's result string is returned unchanged.
     */
    override suspend fun execute(argumentsJson: String): String = files.delete(stringArgument(argumentsJson, "nom") ?: return "Aucun nom de fichier fourni.")
    companion object { const val NAME = "supprimer_fichier_projet" }
}
