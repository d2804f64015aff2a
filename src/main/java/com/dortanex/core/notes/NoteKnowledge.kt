package com.dortanex.core.notes

/**
 * Le coffre comme source de connaissances : adapte l'index à la consultation en temps réel.
 *
 * La question est tournée en requête plein texte sur l'index : aucune lecture de la source.
 */
class NoteKnowledge(
    private val index: NoteIndex,
    /**
     * Quels projets cette assistante a le droit de lire. Lu à **chaque** question, donc
     * appliqué aussitôt qu'on change le périmètre.
     */
    private val projects: () -> Set<String>,
    /** Filet budgétaire, lu à chaque question. */
    private val budget: () -> RetrievalBudget,
) : KnowledgeSource {



    override suspend fun retrieve(question: String): List<Extract> {
        val scope = projects()
        if (scope.isEmpty()) return emptyList()

        val limits = budget()
        // +2 : marge pour les fiches `projet.md` écartées ensuite.
        val hits = index.searchQuestion(question, scope, limits.maxExtracts + 2)
            .filter { !it.path.endsWith("/$PROJECT_FILE", ignoreCase = true) }
            .take(limits.maxExtracts)

        return hits.mapNotNull { hit ->
            val body = index.bodyOf(hit.path) ?: return@mapNotNull null
            val passage = Passages.around(body, queryWords(question), limits.maxCharsPerExtract)
            if (passage.isBlank()) null
            else Extract(hit.title, hit.path, hit.projectId, hit.date, passage, hit.score)
        }
    }

    /** Les mots de la question, nettoyés, pour choisir les passages à citer. */
    private fun queryWords(question: String): List<String> =
        FtsQuery.fromQuestion(question).split("").map { it.trim().trim(*charArrayOf()) }.filter { it.isNotEmpty() }

    private companion object {
        const val PROJECT_FILE = "projet.md" // fiche de projet, jamais une source
    }
}
