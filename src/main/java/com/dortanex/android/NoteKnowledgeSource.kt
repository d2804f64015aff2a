/*
 * Supplies note extracts for a question by resolving the active project, syncing its notes, and
 * then running NoteKnowledge retrieval on the IO dispatcher.
 */
package com.dortanex.android

import com.dortanex.core.LlmProviderType
import com.dortanex.core.notes.Extract
import com.dortanex.core.notes.KnowledgeSource
import com.dortanex.core.notes.NoteKnowledge
import com.dortanex.core.notes.RetrievalBudget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NoteKnowledgeSource(
    private val runtime: DortanexRuntime
) : KnowledgeSource {
    override suspend fun retrieve(question: String): List<Extract> {
        val projectId = runtime.activeProject?.name
        val index = if (runtime.notesSearchEnabled && projectId != null) runtime.noteIndex() else null
        // Returns no extracts when note search is off, no project is active, or the runtime gives
        // no index.
        if (index == null || projectId == null) return emptyList()

        // Synchronise les notes du projet avant la recherche.
        runtime.syncNotes(projectId)
        return withContext(Dispatchers.IO) {
            NoteKnowledge(
                index,
                { runtime.notesScope(projectId) },
                {
                    // The budget follows the effective LLM config: a LOCAL provider gets the LOCAL
                    // budget, and any other type gets REMOTE.
                    if (runtime.effectiveLlmConfig().type == LlmProviderType.LOCAL) {
                        RetrievalBudget.LOCAL
                    } else {
                        RetrievalBudget.REMOTE
                    }
                }
            ).retrieve(question)
        }
    }
}
