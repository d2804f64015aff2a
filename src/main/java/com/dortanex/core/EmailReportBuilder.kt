/*
 * Turns stored emails from one time window into a report: messages not classed "bruit" are ranked
 * by urgency, then newest first, and cut to four. That one selection feeds a Markdown screen view,
 * a French spoken text and a comma-joined list of their messageUids.
 */
package com.dortanex.core

import java.text.Normalizer

object EmailReportBuilder {
    data class Report(
        val screenMarkdown: String,
        val spokenMarkdown: String,
        val messageUids: String
    )

    fun build(messages: List<EmailMessageRecord>, windowStart: Long, windowEnd: Long): Report {
        /**
         * Ties on urgency are broken by dateSent descending, so of two "haute" messages the newer
         * one comes first.
         */
        val importantMessages = messages
            .filter { it.category != "bruit" }
            .sortedWith(compareByDescending<EmailMessageRecord> { priority(it.urgency) }
                .thenByDescending { it.dateSent })
            .take(MAX_ITEMS)
        val screen = buildString {
            appendLine("# Revue des mails")
            appendLine()
            appendLine("Fenêtre : ${windowStart} → ${windowEnd}")
            appendLine("${messages.size} message(s), ${importantMessages.size} à traiter.")
            appendLine()
            if (importantMessages.isEmpty()) {
                appendLine("Rien d'important sur cette période.")
            } else {
                importantMessages.forEachIndexed { index, message ->
                    val subject = message.subject.ifBlank { "(sans objet)" }
                    // Each entry is numbered from 1 and shows subject, sender and category, with
                    // an urgent tag only when urgency equals "haute" exactly.
                    appendLine("${index + 1}. **${clean(subject)}** — ${clean(sender(message))} · ${message.category}" +
                        if (message.urgency == "haute") " · urgent" else "")
                    if (message.snippet.isNotBlank()) {
                        // The snippet is cut to 160 characters before cleaning, so the shown text
                        // can be shorter once whitespace collapses.
                        appendLine("   ${clean(message.snippet.take(160))}")
                    }
                    appendLine()
                }
            }
            // Counts both "bruit" messages and those cut by the limit: 10 messages with 3 bruit
            // leave 7, four are kept, so 6 are reported.
            val remaining = messages.size - importantMessages.size
            if (remaining > 0) {
                appendLine("$remaining autre(s) message(s) ignoré(s) ou sans intérêt.")
            }
        }

        val spoken = if (importantMessages.isEmpty()) {
            "Rien d'important dans vos mails sur cette période."
        } else buildString {
            append("Revue des mails. ")
            importantMessages.forEachIndexed { index, message ->
                if (index > 0) append(" Ensuite, ")
                append(speakable(message))
            }
            append(" C'est tout pour aujourd'hui.")
        }
        return Report(screen, spoken, importantMessages.joinToString(",") { it.messageUid })
    }

    private fun speakable(message: EmailMessageRecord): String {
        val nameText = clean(sender(message)).ifBlank { "un correspondant" }
        val subjectText = clean(message.subject).ifBlank { "sans objet" }
        return "${if (message.urgency == "haute") "urgent, " else ""}$nameText : $subjectText."
    }

    // Falls back to the local part of the address when no display name is set
    private fun sender(message: EmailMessageRecord): String =
        message.fromName.ifBlank { message.fromAddress.substringBefore('@').replace(Regex("[._-]+"), " ") }

    /**
     * Ranks urgency case-insensitively; any other value, including blank, sorts last.
     */
    private fun priority(value: String): Int = when (value.lowercase()) {
        "haute" -> 2
        "normal" -> 1
        else -> 0
    }

    /**
     * NFKC folds compatibility characters, and each whitespace run, newlines included, becomes one
     * space before trimming.
     */
    private fun clean(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC).replace(Regex("\\s+"), " ").trim()

    private const val MAX_ITEMS = 4
}
