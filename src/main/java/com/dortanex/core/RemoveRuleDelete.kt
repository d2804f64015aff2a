package com.dortanex.core

/**
 * Returns the database's delete result for this one rule.
 */
internal class RemoveRuleDelete(
    private val tool: EmailTool,
    private val rule: EmailRuleRecord,
) : suspend () -> Boolean {
    // A rule without an id is deleted as -1, which matches no stored row.
    override suspend fun invoke(): Boolean = tool.database().deleteEmailRule(rule.id ?: -1L)
}
