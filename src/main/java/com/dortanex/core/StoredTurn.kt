/*
 * One exchange in StoredConversation.turns, pairing a user message with the assistant's reply.
 */
package com.dortanex.core

import kotlinx.serialization.Serializable

@Serializable
data class StoredTurn(
    val user: String,
    val assistant: String
)
