package com.dortanex.core

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Encodes and decodes conversation lists as JSON.
 * Decoding is tolerant of unknown keys; malformed input yields an empty list.
 */
object ConversationArchive {
    private val json =
        Json {
            ignoreUnknownKeys = true
            // Fields at their default values are still written, so the stored JSON is complete.
            encodeDefaults = true
        }

    fun encode(conversations: List<StoredConversation>): String = json.encodeToString(conversations)

    fun decode(text: String): List<StoredConversation> {
        if (text.isBlank()) return emptyList()
        // Any failure, whether malformed JSON or the wrong shape, yields an empty list, the same
        // as blank input. Callers cannot tell corrupt data from none.
        return runCatching { json.decodeFromString<List<StoredConversation>>(text) }.getOrDefault(emptyList())
    }
}
