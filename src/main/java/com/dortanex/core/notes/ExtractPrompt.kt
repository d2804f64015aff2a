package com.dortanex.core.notes

/**
 * Rendu des extraits dans le prompt, format compact avec provenance (titre et date).
 */
object ExtractPrompt {
    /** Bloc de notes pour le prompt ; vide s'il n'y a pas d'extrait. */
    fun block(project: String?, extracts: List<Extract>): String {
        if (extracts.isEmpty()) return ""
        return buildString {
            append("[Notes de l'utilisateur")
            // A null or blank project leaves the header without a project.
            if (!project.isNullOrBlank()) append(" (projet « $project »)")
            append(
                " qui peuvent aider à répondre. Utilise-les seulement si elles sont " +
                    "pertinentes ; sinon ignore-les sans les mentionner.]\n",
            )
            // Extracts are numbered from 1 in list order. The title and date sit on one line and
            // the text follows on the next.
            extracts.forEachIndexed { index, e -> append("${index + 1}. ${e.title} (${e.date}) :\n${e.text}\n") }
            append("[Fin des notes]\n\n")
        }
    }
}
