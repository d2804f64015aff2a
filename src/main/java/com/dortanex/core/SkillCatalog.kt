/*
 * Builds a skill catalog from line-based markdown, then looks skills up by id, picks one for a
 * free-text question by its trigger phrases, and renders a one-line-per-skill listing for a
 * prompt. parse reads the lines once, collecting fields under the current heading and storing them
 * through finish when the next heading or the end of the text is reached. matchQuestion and parse
 * both use normalizeTrigger, so trigger phrases, field keys and question text are compared in the
 * same normalized form.
 */
package com.dortanex.core

import java.text.Normalizer
import java.util.Locale

data class SkillCatalog(val skills: List<SkillDefinition>) {
    /**
     * If the list holds the same id twice, associateBy keeps the last entry, so find returns that
     * one.
     */
    private val byId = skills.associateBy { it.id }

    fun find(id: String): SkillDefinition? = byId[id]

    fun matchQuestion(question: String): SkillDefinition? {
        // The spaces on both ends let a trigger match only as whole words: trigger "ab" is found
        // in " ab cd " but not in " abc d ".
        val normalizedQuestion = " ${normalizeTrigger(question)} "
        if (normalizedQuestion.isBlank()) return null
        // Each skill is scored by the word count of its longest trigger found in the question
        val matches = skills
            .map { skill ->
                val matchedTrigger = skill.triggers
                    .map(::normalizeTrigger)
                    .filter { it.isNotEmpty() && normalizedQuestion.contains(" $it ") }
                    .maxByOrNull { it.split(*charArrayOf()).size }
                matchedTrigger?.let { skill to it.split(*charArrayOf()).size }
            }
            .filterNotNull()
        // No skill had any trigger present in the question.
        val bestScore = matches.maxOfOrNull { it.second } ?: return null
        // A tie between several skills gives no match
        return matches
            .filter { it.second == bestScore }
            .singleOrNull()
            ?.first
    }

    /**
     * A skill is listed if it has MCP tools, or local tools with at least one of them available. A
     * null set counts every local tool as available. Example: localTools {a}, available {b} and no
     * MCP tools drops the skill.
     */
    fun promptSummary(availableLocalTools: Set<String>? = null): String = skills
        .filter { skill ->
            val usableLocal = skill.localTools.isNotEmpty() &&
                (availableLocalTools == null || skill.localTools.any(availableLocalTools::contains))
            usableLocal || skill.mcpTools.isNotEmpty()
        }
        .joinToString("\n") { skill ->
            "- ${skill.id} : ${skill.summary}"
        }

    companion object {
        private val ID_PATTERN = Regex("")
        private val TOOL_PATTERN = Regex("")
        private val SKILL_HEADING = Regex("")

        fun parse(markdown: String): SkillCatalog {
            val parsed = mutableListOf<SkillDefinition>()
            // Lines are skipped while this is null, which covers text before the first heading and
            // the body of a heading whose id fails ID_PATTERN.
            var currentId: String? = null
            var summaryLines = mutableListOf<String>()
            var localTools = linkedSetOf<String>()
            var mcpTools = linkedSetOf<String>()
            var triggers = linkedSetOf<String>()
            var automaticTools = linkedSetOf<String>()

            // Stores the skill collected so far, unless its id is already taken or its summary is blank
            fun finish() {
                val id = currentId ?: return
                // When an id repeats, the skill stored first is kept and the later block is
                // dropped whole.
                if (parsed.none { it.id == id }) {
                    // The summary lines are joined, cleaned and cut at MAX_SUMMARY_CHARACTERS, so
                    // a long description can end mid-word.
                    val summary = summaryLines
                        .joinToString(" ")
                        .replace(Regex(""), " ")
                        .trim()
                        .take(MAX_SUMMARY_CHARACTERS)
                    if (summary.isNotBlank()) {
                        parsed.add(SkillDefinition(id, summary, localTools.toSet(), mcpTools.toSet(), triggers.toSet(), automaticTools.toSet()))
                    }
                }
            }

            markdown.lineSequence().forEach { rawLine ->
                val line = rawLine.trim()
                val match = SKILL_HEADING.matchEntire(line)
                if (match != null) {
                    finish()
                    val id = match.groupValues[1]
                    currentId = if (ID_PATTERN.matches(id)) id else null
                    // New collections for each heading keep one skill's tools and triggers out of
                    // the next skill.
                    summaryLines = mutableListOf()
                    localTools = linkedSetOf()
                    mcpTools = linkedSetOf()
                    triggers = linkedSetOf()
                    automaticTools = linkedSetOf()
                } else {
                    if (currentId == null || line.isBlank() || line.startsWith("<!--")) return@forEach
                    // The field is chosen by the normalized text before the first colon. A line
                    // with no colon uses the whole line as its key. Any line whose key is not a
                    // field name goes into the summary.
                    val key = normalizeTrigger(line.substringBefore(':'))
                    val value = line.substringAfter(':')
                    when (key) {
                        "local" -> localTools.addAll(parseToolNames(value))
                        "mcp" -> mcpTools.addAll(parseToolNames(value))
                        "declencheurs", "triggers" -> triggers.addAll(parseList(value))
                        "prechargement", "auto" -> automaticTools.addAll(parseToolNames(value))
                        else -> summaryLines.add(line.removePrefix("- ").trim())
                    }
                }
            }
            // Without this last call, the final skill in the text would never be stored.
            finish()
            return SkillCatalog(parsed)
        }

        private fun parseToolNames(value: String): Set<String> = parseList(value)
            .filterTo(linkedSetOf()) { TOOL_PATTERN.matches(it) }

        /**
         * "`a`, b; ;a" gives [a, b] in first-seen order. Backticks are stripped only when they are
         * on both ends.
         */
        private fun parseList(value: String): Set<String> = value.split(',', ';')
            .map { it.trim().removeSurrounding("`") }
            .filter(String::isNotBlank)
            .toCollection(linkedSetOf())

        /**
         * NFD splits accented letters into a base letter plus combining marks before the
         * replacements run, and Locale.ROOT keeps lowercasing the same on any device locale.
         */
        private fun normalizeTrigger(value: String): String = Normalizer
            .normalize(value, Normalizer.Form.NFD)
            .replace(Regex(""), "")
            .lowercase(Locale.ROOT)
            .replace(Regex(""), " ")
            .trim()

        private const val MAX_SUMMARY_CHARACTERS = 180
    }
}
