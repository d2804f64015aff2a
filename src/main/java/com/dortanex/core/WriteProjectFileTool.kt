/*
 * Exposes an LLM tool that creates or edits one project text file through a ProjectFileStore.
 * execute reads the JSON arguments with stringArgument, picks a branch from the mode, and hands
 * whole writes and appends straight to the store. Targeted edits go through replaceIn instead: it
 * reads the file, checks that the passage occurs exactly once, splices in the new text and writes
 * the result back. Every outcome, errors included, is returned as a French message string rather
 * than thrown.
 */
package com.dortanex.core

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Outil qui crée ou modifie un fichier texte du projet :
 *  - sous `documents/<projet>/` pour projet.md, les notes et le code (`.md`, `.txt`, `.py`, `.kv`) ;
 *  - sous `webpages/` pour les fichiers web (`.html`, `.css`, `.js`).
 *
 * Le contenu peut être écrit d'un coup (`contenu`, mode par défaut `remplacer`), ajouté
 * à la fin (`mode=ajouter`) ou modifié par passages ciblés (`mode=remplacer_texte` /
 * `supprimer_texte`, avec `ancien`). Le `nom` transporte le chemin du fichier.
 */
class WriteProjectFileTool(private val files: ProjectFileStore) : LlmTool {

    /**
     * Only "nom" is required by the schema, so execute checks "contenu" and "ancien" for each mode
     * itself and answers with a message when one is missing.
     */
    override val spec = LlmToolSpec(
        name = NAME,
        description = "Crée ou modifie un fichier texte du projet : projet.md, note ou code " +
            ".md/.txt/.py/.kv (sous documents/<projet>/) ou fichier web .html/.css/.js " +
            "(sous webpages/). Pour les gros fichiers, n'écris PAS tout le contenu : " +
            "utilise le mode ciblé. Modes : « remplacer » (défaut) écrit tout le contenu ; " +
            "« ajouter » concatène à la fin ; « remplacer_texte » remplace un passage " +
            "précis (paramètres « ancien » et « contenu ») ; « supprimer_texte » retire un " +
            "passage précis (paramètre « ancien »). Le passage « ancien » doit être " +
            "recopié exactement et n'apparaître qu'une seule fois. Le type est déduit de " +
            "l'extension.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("nom") {
                    put("type", "string")
                    put(
                        "description",
                        "Chemin du fichier, par exemple documents/<projet>/notes.md " +
                            "ou webpages/index.html",
                    )
                }
                putJsonObject("contenu") {
                    put("type", "string")
                    put(
                        "description",
                        "Contenu à écrire, ou nouveau texte en mode remplacer_texte",
                    )
                }
                putJsonObject("ancien") {
                    put("type", "string")
                    put("description", "Passage exact à cibler (remplacer_texte / supprimer_texte)")
                }
                putJsonObject("mode") {
                    put("type", "string")
                    // execute lowercases the mode before matching, so "AJOUTER" is accepted too,
                    // and an absent mode behaves like "remplacer".
                    putJsonArray("enum") {
                        add("remplacer")
                        add("ajouter")
                        add("remplacer_texte")
                        add("supprimer_texte")
                    }
                    put("description", "remplacer (défaut), ajouter, remplacer_texte, supprimer_texte")
                }
            }
            putJsonArray("required") { add("nom") }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        val requested = stringArgument(argumentsJson, "nom")
            ?: return "Aucun nom de fichier fourni."
        // A null result means the mode argument was absent; it falls into the full-replacement
        // branch, while any other unlisted value reaches the "Mode inconnu" message.
        return when (stringArgument(argumentsJson, "mode")?.lowercase()) {
            "ajouter" -> {
                val contenu = stringArgument(argumentsJson, "contenu")
                    ?: return "Aucun contenu fourni."
                files.append(requested, contenu)
            }
            "remplacer_texte" -> {
                val ancien = stringArgument(argumentsJson, "ancien")
                    ?: return "Précise le passage à remplacer (paramètre « ancien »)."
                val nouveau = stringArgument(argumentsJson, "contenu")
                    ?: return "Précise le nouveau texte (paramètre « contenu »)."
                replaceIn(requested, ancien, nouveau)
            }
            "supprimer_texte" -> {
                val ancien = stringArgument(argumentsJson, "ancien")
                    ?: return "Précise le passage à supprimer (paramètre « ancien »)."
                // Deletion is a replacement with an empty string, so it follows the same lookup
                // and uniqueness rules as remplacer_texte.
                replaceIn(requested, ancien, "")
            }
            null, "remplacer" -> {
                val contenu = stringArgument(argumentsJson, "contenu")
                    ?: return "Aucun contenu fourni."
                files.write(requested, contenu)
            }
            else -> "Mode inconnu : utilise remplacer, ajouter, remplacer_texte " +
                "ou supprimer_texte."
        }
    }

    /** Remplace l'unique occurrence d'un passage (ou la supprime si `nouveau` est vide). */
    private suspend fun replaceIn(requested: String, ancien: String, nouveau: String): String {
        // readTolerant yields the canonical path with the file's content, or null when nothing
        // matches; the write below uses that canonical path rather than the raw requested name.
        val (canonical, content) = files.readTolerant(requested)
            ?: return files.notFound(requested)
        val start = content.indexOf(ancien)
        if (start < 0) {
            return "Le passage à modifier est introuvable dans « $canonical » " +
                "(il doit être recopié exactement)."
        }
        // Searching again from start + 1 also catches overlapping repeats: for ancien "aa" in
        // "aaa", the first hit is at 0 and the second at 1, so the edit is refused.
        if (content.indexOf(ancien, start + 1) >= 0) {
            return "Ce passage apparaît plusieurs fois dans « $canonical » ; " +
                "inclus plus de contexte dans « ancien »."
        }
        // Splices around the single match: for content "abcXdef" and ancien "X", start is 3 and
        // the result is "abc" + nouveau + "def".
        val updated = content.substring(0, start) + nouveau +
            content.substring(start + ancien.length)
        return files.write(canonical, updated)
    }

    companion object {
        /**
         * Used as the spec name, so it is the name the model must call the tool by.
         */
        const val NAME = "ecrire_fichier_projet"
    }
}
