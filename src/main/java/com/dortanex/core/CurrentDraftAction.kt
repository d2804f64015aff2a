/*
 * Looks up the stored email draft for one message UID when invoked.
 */
package com.dortanex.core

class CurrentDraftAction(
    private val tool: EmailTool,
    private val messageUid: String,
) {
    operator fun invoke() = tool.database().emailDraftFor(messageUid)
}
