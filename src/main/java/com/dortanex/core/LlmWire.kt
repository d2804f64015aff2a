package com.dortanex.core

/** Maps a role to its wire value. */
fun MessageRole.wireValue(): String = when (this) {
    // Each role maps to a fixed lowercase string; the exhaustive when forces a branch for any new
    // role.
    MessageRole.SYSTEM -> "system"
    MessageRole.USER -> "user"
    MessageRole.ASSISTANT -> "assistant"
}

/** The conversation in wire shape. */
fun List<ConversationMessage>.toWireMessages(): List<WireMessage> =
    map { message -> WireMessage(role = message.role.wireValue(), content = message.content) }

/** A tool as it appears in a `tools` request array. */
fun LlmTool.toWire(): WireTool =
    WireTool(function = WireToolDefinition(spec.name, spec.description, spec.parameters))
