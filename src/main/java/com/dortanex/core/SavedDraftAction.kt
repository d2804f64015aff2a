/*
 * Saves a reply draft to the given recipient with the final body text.
 */
package com.dortanex.core

class SavedDraftAction(
    private val tool: EmailTool,
    private val messageUid: String,
    private val recipient: String,
    private val message: EmailMessageRecord,
    private val finalBody: String,
) {
    /**
     * The subject always gets a "Re: " prefix, even if it already has one, so "Re: Hi" becomes
     * "Re: Re: Hi".
     */
    operator fun invoke() = tool.database().saveEmailDraft(
        EmailDraftRecord(
            messageUid = messageUid,
            toAddress = recipient,
            subject = "Re: ${message.subject}",
            body = finalBody,
        )
    )
}
