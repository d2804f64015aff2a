/*
 * Saves one email rule through the tool's database when invoked.
 */
package com.dortanex.core

class AddRuleAction(
    private val tool: EmailTool,
    private val rule: EmailRuleRecord,
) {
    operator fun invoke() = tool.database().saveEmailRule(rule)
}
