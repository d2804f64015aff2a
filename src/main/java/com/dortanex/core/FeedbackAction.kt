/*
 * Stores user feedback on a message as a correction and, for two kinds, also turns it into a saved
 * rule.
 */
package com.dortanex.core

class FeedbackAction(
    private val tool: EmailTool,
    private val messageUid: String,
    private val cleanKind: String,
    private val pattern: String,
) {
    operator fun invoke() {
        tool.database().addEmailCorrection(EmailCorrectionRecord(messageUid = messageUid, kind = cleanKind, value = pattern.trim()))
        // The correction above is stored for every kind, even with a blank pattern; only a
        // non-blank pattern of kind "prioritaire" or "ignorer" also becomes a rule tagged with
        // source "feedback".
        if (pattern.isNotBlank() && cleanKind in setOf("prioritaire", "ignorer")) {
            tool.database().saveEmailRule(EmailRuleRecord(kind = cleanKind, pattern = pattern.trim(), source = "feedback"))
        }
    }
}
