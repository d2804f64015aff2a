/*
 * Serializable record of one saved conversation, holding its title, update time, project id and
 * ordered list of turns.
 */
package com.dortanex.core

import kotlinx.serialization.Serializable

/**
 * Defaults let encoded data that lacks projectId or turns still decode.
 */
@Serializable
data class StoredConversation(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val projectId: String = "",
    val turns: List<StoredTurn> = emptyList()
)
