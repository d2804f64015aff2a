/*
 * Holds one parsed skill's id, summary, tool sets and trigger phrases.
 */
package com.dortanex.core

data class SkillDefinition(
    val id: String,
    val summary: String,
    val localTools: Set<String>,
    val mcpTools: Set<String>,
    val triggers: Set<String> = emptySet(),
    val automaticTools: Set<String> = emptySet(),
) {
    val fileName: String get() = id + ""
}
