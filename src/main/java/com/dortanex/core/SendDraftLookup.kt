/*
 * Suspend function object that fetches the email draft stored for one message uid.
 */
package com.dortanex.core

internal class SendDraftLookup(
    private val messageUid: String,
    private val tool: EmailTool,
) : suspend () -> EmailDraftRecord? {
    override suspend fun invoke(): EmailDraftRecord? =
        if (messageUid.isBlank()) {
            // A blank uid gives null without any database lookup.
            null
        } else {
            tool.database().emailDraftFor(messageUid)
        }
}
