/*
 * Splits streamed model output into text fragments and partial tool calls whose id, name and
 * arguments may each be null.
 */
package com.dortanex.core

sealed interface OpenAiStreamItem {

    data class Content(
        val text: String
    ) : OpenAiStreamItem

    data class ToolCallDelta(
        val index: Int,
        val id: String?,
        val name: String?,
        val arguments: String?
    ) : OpenAiStreamItem
}
