/*
 * Writes a project's markdown to storage, then returns that project's asset list as read back
 * afterwards.
 */
package com.dortanex.android

import com.dortanex.android.project.ProappliStorage
import com.dortanex.core.ProjectAsset
import com.dortanex.core.StoredProject

private fun writeMarkdownAndListAssets(
	store: ProappliStorage,
	project: StoredProject,
	markdown: String,
): List<ProjectAsset> {
	store.writeProjectMarkdown(project.name, markdown)
	return store.listAssets(project.name)
}
