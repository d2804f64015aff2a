/*
 * Looks up the stored draft for a message uid after trimming surrounding whitespace, or null when
 * there is none.
 */
package com.dortanex.core

internal class SendConfirmedDraft(
    private val tool: EmailTool,
    private val messageUid: String,
) : suspend () -> EmailDraftRecord? {
    override suspend fun invoke(): EmailDraftRecord? = tool.database().emailDraftFor(messageUid.trim())
}
