/*
 * Returns at most limit messages; a blank or whitespace-only query lists messages unfiltered, and
 * any other query goes to the database search.
 */
package com.dortanex.core

class ListMessagesAction(
    private val query: String,
    private val tool: EmailTool,
    private val limit: Int,
) {
    operator fun invoke(): List<EmailMessageRecord> = if (query.isBlank()) {
        tool.database().listEmailMessages(limit = limit)
    } else {
        tool.database().searchEmailMessages(query, limit)
    }
}
