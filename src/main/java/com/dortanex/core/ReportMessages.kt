/*
 * Fetches at most 50 stored email messages from the tool's database when invoked.
 */
package com.dortanex.core

internal class ReportMessages(
    private val tool: EmailTool,
) : suspend () -> List<EmailMessageRecord> {
    override suspend fun invoke(): List<EmailMessageRecord> = tool.database().listEmailMessages(limit = 50)
}
