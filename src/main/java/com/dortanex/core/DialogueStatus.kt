/*
 * Snapshot of a dialogue holding its state, transcript, response, revealed character count and
 * optional error.
 */
package com.dortanex.core

data class DialogueStatus(
    val state: DialogueState = DialogueState.IDLE,
    val transcript: String = "",
    val response: String = "",
    val revealedCharacters: Int = 0,
    val errorMessage: String? = null,
)
