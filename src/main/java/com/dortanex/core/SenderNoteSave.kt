/*
 * Sets the manual note on a sender's stored record, starting a new record with only the email set
 * when none exists, and returns the saved result.
 */
package com.dortanex.core

internal class SenderNoteSave(
    private val tool: EmailTool,
    private val email: String,
    private val note: String,
) : suspend () -> EmailSenderRecord {
    override suspend fun invoke(): EmailSenderRecord {
        val existing = tool.database().getEmailSender(email) ?: EmailSenderRecord(email = email)
        // copy keeps every other field; only manualNote changes.
        return tool.database().saveEmailSender(
            existing.copy(
                manualNote = note,
            ),
        )
    }
}
