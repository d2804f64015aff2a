/*
 * Fetches the stored sender record for the message's from address.
 */
package com.dortanex.core

class SenderAction(
    private val tool: EmailTool,
    private val message: EmailMessageRecord,
) {
    operator fun invoke() = tool.database().getEmailSender(message.fromAddress)
}
