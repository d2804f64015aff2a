/*
 * Sets the runtime's project markdown and assets, reapplies the project context, then touches the
 * project by its name.
 */
package com.dortanex.android

import com.dortanex.core.ProjectAsset
import com.dortanex.core.StoredProject

internal fun DortanexRuntime.applyProjectMarkdown(
	markdown: String,
	assets: List<ProjectAsset>,
	project: StoredProject,
) {
	projectMarkdown = markdown
	projectAssets = assets
	applyProjectContext()
	touchProject(project.name)
}
