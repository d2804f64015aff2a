/*
 * Finds the first stored rule, disabled ones included, whose pattern equals the needle ignoring
 * case, or null when none matches.
 */
package com.dortanex.core

internal class RemoveRuleFind(
    private val tool: EmailTool,
    private val needle: String,
) : suspend () -> EmailRuleRecord? {
    override suspend fun invoke(): EmailRuleRecord? = tool.database().listEmailRules(includeDisabled = true).firstOrNull { it.pattern.equals(needle, ignoreCase = true) }
}
