/*
 * Builds size-capped French prompt text for classifying and drafting emails. classificationContext
 * puts the rules first, then adds messages in priority order, newest first on ties, and skips any
 * message whose line would pass the cap. It returns the text, the messages that fit and how many
 * were left out. draftContext starts from the fixed guardrails, then appends the mail, sender,
 * style and agenda blocks, each clipped, and drops any block that doesn't fit. Both clamp the cap
 * to 1,000–50,000 and count one character for each newline.
 */
package com.dortanex.core

object EmailContextBudget {
    const val LOCAL_MAX_CHARS = 6_000
    const val REMOTE_MAX_CHARS = 20_000

    private const val RULES_CHARS = 800
    private const val MESSAGE_BODY_CHARS = 600
    private const val AGENDA_CHARS = 400
    private const val SUMMARY_CHARS = 700
    private const val STYLE_CHARS = 1_200
    private val GUARDRAILS =
        "Garde-fous : ne jamais inventer de prix, délai ou engagement. " +
            "Si une décision manque, pose la question ou laisse un blanc. " +
            "Ne prétends jamais avoir envoyé un message."

    data class ClassificationContext(
        val text: String,
        val included: List<EmailMessageRecord>,
        val omittedMessages: Int,
        val estimatedChars: Int,
    )

    fun classificationContext(
        messages: List<EmailMessageRecord>,
        rules: List<EmailRuleRecord>,
        maxChars: Int = LOCAL_MAX_CHARS,
    ): ClassificationContext {
        /**
         * Out-of-range caps are pulled into bounds, for example 500 becomes 1,000 and 80,000
         * becomes 50,000.
         */
        val maxChars = maxChars.coerceIn(1_000, 50_000)
        val rulesText = renderRules(rules)
        // No room left for any message once the rules are in.
        if (maxChars - rulesText.length - 1 <= 0) {
            // Every message counts as omitted here, and the estimate is only the rules text.
            return ClassificationContext(rulesText, emptyList(), messages.size, rulesText.length)
        }
        val included = mutableListOf<EmailMessageRecord>()
        val lines = mutableListOf<String>()
        var used = rulesText.length

        messages
            .sortedWith(compareByDescending<EmailMessageRecord> { priority(it) }.thenByDescending { it.dateSent })
            .forEach { message ->
                val line = renderMessage(message)
                // The +1 counts the newline that joins this line to the text before it.
                val next = used + line.length + 1
                // This skips the message rather than stopping, so a later, shorter line can still
                // fit. For example, with 5,500 used, a 700-char line is dropped but a following
                // 300-char line is kept.
                if (next > maxChars) return@forEach
                included += message
                lines += line
                used = next
            }

        val text = buildString {
            append(rulesText)
            if (lines.isNotEmpty()) append('\n').append(lines.joinToString("\n"))
        }
        return ClassificationContext(
            text = text,
            included = included,
            omittedMessages = messages.size - included.size,
            estimatedChars = text.length,
        )
    }

    fun draftContext(
        message: EmailMessageRecord,
        senderSummary: String,
        styleMarkdown: String,
        agendaText: String,
        maxChars: Int = LOCAL_MAX_CHARS,
    ): String {
        val maxChars = maxChars.coerceIn(1_000, 50_000)
        val blocks = mutableListOf(GUARDRAILS)
        var used = GUARDRAILS.length
        fun add(block: String) {
            val next = used + block.length + 1
            if (next > maxChars) return
            blocks += block
            used = next
        }
        // Blocks claim space in this order, so when space runs short, the agenda goes first.
        add("Mail : ${clip(message.bodyText, MESSAGE_BODY_CHARS)}")
        add("Correspondant : ${clip(senderSummary, SUMMARY_CHARS)}")
        add("Style : ${clip(styleMarkdown, STYLE_CHARS)}")
        add("Agenda : ${clip(agendaText, AGENDA_CHARS)}")
        return blocks.joinToString("\n")
    }

    /**
     * Urgency is matched case-insensitively. For example, "Haute" plus unreviewed plus attachment
     * scores 4+3+1 = 8, and "normal", reviewed, with no attachment scores 2.
     */
    internal fun priority(message: EmailMessageRecord) =
        (if (message.urgency.lowercase() == "haute") 4 else if (message.urgency.lowercase() == "normal") 2 else 0) +
            (if (message.reviewed) 0 else 3) +
            (if (message.hasAttachment) 1 else 0)

    private fun renderRules(rules: List<EmailRuleRecord>): String {
        if (rules.isEmpty()) return "Règles : aucune."
        // Only the first 20 rules are listed, and " -> action" is added only when the action is
        // not blank.
        return "Règles : " + clip(
            rules.take(20).joinToString(" ; ") { "${it.kind} ${it.pattern}${it.action.takeIf(String::isNotBlank)?.let { a -> " -> $a" }.orEmpty()}" },
            RULES_CHARS,
        )
    }

    private fun renderMessage(message: EmailMessageRecord): String {
        val from = message.fromName.ifBlank { message.fromAddress }
        return "UID ${message.messageUid} | " +
            "De $from <${message.fromAddress}> | " +
            "Objet ${message.subject.ifBlank { "(sans objet)" }} | " +
            "Corps ${clip(message.bodyText, MESSAGE_BODY_CHARS)}"
    }

    private fun clip(value: String, max: Int): String {
        val s = value.trim().replace(Regex("\\s+"), " ")
        // Whitespace runs collapse to one space, and over-long text keeps max-1 characters plus
        // "…". For example, a 1,000-char body with max 600 becomes at most 600 characters.
        return if (s.length <= max) s else s.take(max - 1).trimEnd() + "…"
    }
}
