/*
 * The three roles a chat message can have: system, user, assistant.
 */
package com.dortanex.core

enum class MessageRole {
    SYSTEM,
    USER,
    ASSISTANT,
}
