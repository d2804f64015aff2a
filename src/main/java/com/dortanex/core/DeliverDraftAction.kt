/*
 * Saves a copy of the draft with its status set to "envoyé"; the held draft object itself is left
 * unchanged.
 */
package com.dortanex.core

class DeliverDraftAction(
    private val tool: EmailTool,
    private val draft: EmailDraftRecord,
) {
    operator fun invoke() = tool.database().saveEmailDraft(draft.copy(status = "envoyé"))
}
