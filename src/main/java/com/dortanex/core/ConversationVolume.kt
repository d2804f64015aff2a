/*
 * Measures a stored conversation by its turn count and its total user plus assistant text length,
 * and treats it as long once either limit is reached.
 */
package com.dortanex.core

object ConversationVolume {
    const val MAX_TURNS = 20
    const val MAX_CHARACTERS = 8_000
    fun turns(conversation: StoredConversation) = conversation.turns.size
    fun characters(conversation: StoredConversation) = conversation.turns.sumOf { it.user.length + it.assistant.length }
    fun isLong(conversation: StoredConversation) = turns(conversation) >= MAX_TURNS || characters(conversation) >= MAX_CHARACTERS
    fun reason(conversation: StoredConversation): String? {
        val t=turns(conversation); val c=characters(conversation)
        val manyTurns=t>=MAX_TURNS; val manyCharacters=c>=MAX_CHARACTERS
        // Both limits are inclusive, so 20 turns with 9000 characters gives "20 échanges et 9000
        // caractères", and a conversation below both limits gives null.
        return when { manyTurns&&manyCharacters->"$t échanges et $c caractères"; manyTurns->"$t échanges"; manyCharacters->"$c caractères"; else->null }
    }
}
