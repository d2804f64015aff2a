/*
 * Returns all stored email accounts from the tool's database when invoked.
 */
package com.dortanex.core

internal class StatusAccounts(
    private val tool: EmailTool,
) : suspend () -> List<EmailAccountRecord> {
    override suspend fun invoke(): List<EmailAccountRecord> = tool.database().listEmailAccounts()
}
