/*
 * Keeps a rolling window of trimmed, non-empty chat messages and drops the oldest after each add
 * so that both the message count and the total character length stay within their limits; snapshot
 * returns a copy.
 */
package com.dortanex.core

class ConversationContext(
    private val maxCharacters: Int = 20_000,
    private val maxMessages: Int = Int.MAX_VALUE,
) {
    private val messages = ArrayDeque<ConversationMessage>()

    fun add(role: MessageRole, content: String) {
        val cleaned = content.trim()
        if (cleaned.isEmpty()) {
            return
        }
        messages.addLast(ConversationMessage(role = role, content = cleaned))
        trimToLimit()
    }

    fun snapshot(): List<ConversationMessage> = messages.toList()

    fun clear() {
        messages.clear()
    }

    // Drops the oldest messages until both limits hold, always keeping the latest one.
    private fun trimToLimit() {
        while (messages.size > maxMessages && messages.size > 1) {
            messages.removeFirst()
        }
        // The total is recomputed on each pass: with 15 000 and 8 000 characters against 20 000,
        // the older message is dropped.
        while (messages.sumOf { it.content.length } > maxCharacters && messages.size > 1) {
            messages.removeFirst()
        }
    }
}
