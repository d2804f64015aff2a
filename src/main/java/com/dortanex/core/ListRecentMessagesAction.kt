/*
 * Lists at most 50 email messages, in whatever order the database returns them.
 */
package com.dortanex.core

class ListRecentMessagesAction(
    private val tool: EmailTool,
) {
    operator fun invoke(): List<EmailMessageRecord> = tool.database().listEmailMessages(limit = 50)
}
