/*
 * Builds new conversation lists without mutating the input. Appending a turn creates or extends a
 * conversation and moves it to the front, and titles come from the first user message.
 */
package com.dortanex.core

/**
 * Pure conversation-library operations on the [StoredConversation] model.
 */
object ConversationLibrary {
    const val UNTITLED = "Nouvelle conversation"
    private const val TITLE_MAX = 48

    fun defaultTitle(firstUserMessage: String): String {
        val text = firstUserMessage.trim().replace(Regex("\\s+"), " ")
        if (text.isEmpty()) return UNTITLED
        // Whitespace runs collapse to one space first. Text over 48 characters is cut to 48, loses
        // its trailing spaces and gains an ellipsis, so a title can reach 49 characters.
        return if (text.length > TITLE_MAX) text.take(TITLE_MAX).trimEnd() + "…" else text
    }

    fun withAppendedTurn(
        conversations: List<StoredConversation>,
        id: String,
        projectId: String,
        turn: StoredTurn,
        firstUserMessage: String,
        now: Long,
    ): List<StoredConversation> {
        val existing = conversations.find { it.id == id }
        val updated =
            if (existing == null) {
                StoredConversation(
                    id = id,
                    title = defaultTitle(firstUserMessage),
                    updatedAt = now,
                    projectId = projectId,
                    turns = listOf(turn),
                )
            } else {
                // The title is replaced only while the conversation is still an empty placeholder
                // named UNTITLED; any other title is kept.
                existing.copy(
                    title = if (existing.turns.isEmpty() && existing.title == UNTITLED) defaultTitle(firstUserMessage) else existing.title,
                    updatedAt = now,
                    turns = existing.turns + turn,
                )
            }
        // Every other entry with this id is filtered out.
        return listOf(updated) + conversations.filter { it.id != id }
    }

    fun forProject(conversations: List<StoredConversation>, projectId: String?): List<StoredConversation> {
        if (projectId == null) {
            return conversations
        }
        // A null projectId returns the whole list, and conversations with an empty projectId
        // appear under every project.
        return conversations.filter { it.projectId == projectId || it.projectId.isEmpty() }
    }

    fun renamed(conversations: List<StoredConversation>, id: String, title: String): List<StoredConversation> {
        val clean = title.trim().ifEmpty { UNTITLED }
        return conversations.map { if (it.id == id) it.copy(title = clean) else it }
    }

    fun removed(conversations: List<StoredConversation>, id: String): List<StoredConversation> = conversations.filter { it.id != id }
}
