/*
 * Suspend function object that fetches the stored email sender record for one address.
 */
package com.dortanex.core

internal class SenderCardLookup(
    private val tool: EmailTool,
    private val email: String,
) : suspend () -> EmailSenderRecord? {
    override suspend fun invoke(): EmailSenderRecord? = tool.database().getEmailSender(email)
}
