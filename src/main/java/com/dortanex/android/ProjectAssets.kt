package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.ProjectAsset
import com.dortanex.core.StoredConversation
import com.dortanex.core.StoredProject

/**
 * Écrit le markdown mis à jour, sauvegarde la conversation et relit les ressources
 * du projet.
 */
fun updateProjectAssets(
    store: ProappliStorage,
    project: StoredProject,
    updated: String,
    conversation: StoredConversation,
): List<ProjectAsset> {
    // Markdown and discussion are written before listing, so the returned assets already reflect
    // both writes.
    store.writeProjectMarkdown(project.name, updated)
    store.saveDiscussion(project.name, conversation)
    return store.listAssets(project.name)
}
