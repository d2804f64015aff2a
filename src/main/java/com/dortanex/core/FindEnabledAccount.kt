/*
 * Returns the first enabled account in the database's listing order, or null when none is enabled.
 */
package com.dortanex.core

class FindEnabledAccount(
    private val tool: EmailTool,
) {
    operator fun invoke(): EmailAccountRecord? = tool.database().listEmailAccounts().firstOrNull { it.enabled }
}
