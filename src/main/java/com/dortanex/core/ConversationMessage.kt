/*
 * Immutable pairing of a message role with its text content.
 */
package com.dortanex.core

data class ConversationMessage(
    val role: MessageRole,
    val content: String,
)
