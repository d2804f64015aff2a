/*
 * Returns all stored email rules, disabled ones included, when invoked.
 */
package com.dortanex.core

internal class ListRulesAction(
    private val tool: EmailTool,
) : suspend () -> List<EmailRuleRecord> {
    override suspend fun invoke(): List<EmailRuleRecord> = tool.database().listEmailRules(includeDisabled = true)
}
