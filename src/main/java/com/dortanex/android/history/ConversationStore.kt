package com.dortanex.android.history

import android.content.Context
import com.dortanex.core.ConversationArchive
import com.dortanex.core.StoredConversation
import java.io.File

class ConversationStore(context: Context) {
    private val file = File(context.filesDir, FILE_NAME)

    fun load(): List<StoredConversation> = try {
        if (!file.exists()) {
            emptyList()
        } else {
            ConversationArchive.decode(file.readText())
        }
    } catch (e: Throwable) {
        // Any read or decode failure, even a corrupt file, returns an empty list, same as having
        // no saved history.
        emptyList()
    }

    fun save(conversations: List<StoredConversation>) {
        try {
            // Each call rewrites the whole file with the full list.
            file.writeText(ConversationArchive.encode(conversations))
        } catch (e: Throwable) {
            // Write failures are silently ignored
        }
    }

    private companion object {
        const val FILE_NAME = "conversations.json"
    }
}
