/*
 * Holds a project's LLM provider, model and names of disabled tools and skills, and can produce a
 * cleaned copy of itself.
 */
package com.dortanex.android.settings

import com.dortanex.core.LlmProviderType

/**
 * Réglages LLM propres à un projet.
 */
data class ProjectLlmSettings(
    val provider: LlmProviderType? = null,
    val model: String? = null,
    val disabledTools: Set<String> = emptySet(),
    val disabledSkills: Set<String> = emptySet(),
) {
    /**
     * Trims the model and every disabled name. A blank model becomes null and blank names are
     * dropped, so {" a ", "a", " "} becomes {"a"}.
     */
    val normalized: ProjectLlmSettings
        get() = copy(
            model = model?.trim()?.takeIf(String::isNotEmpty),
            disabledTools = disabledTools.mapNotNull { it.trim().takeIf(String::isNotEmpty) }.toSet(),
            disabledSkills = disabledSkills.mapNotNull { it.trim().takeIf(String::isNotEmpty) }.toSet(),
        )
}
