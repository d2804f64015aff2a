/*
 * Saves a built email report as a record covering the window from start to now, and returns the
 * record that the database save gives back.
 */
package com.dortanex.core

/**
 * The screen markdown, spoken markdown and message uids are taken unchanged from the report.
 */
internal class ReportSave(
    private val tool: EmailTool,
    private val start: Long,
    private val now: Long,
    private val report: EmailReportBuilder.Report,
) : suspend () -> EmailReportRecord {
    /**
     * createdAt reuses now, so it always equals windowEnd.
     */
    override suspend fun invoke(): EmailReportRecord =
        tool.database().saveEmailReport(
            EmailReportRecord(
                windowStart = start,
                windowEnd = now,
                screenMarkdown = report.screenMarkdown,
                spokenMarkdown = report.spokenMarkdown,
                messageUids = report.messageUids,
                createdAt = now,
            ),
        )
}
