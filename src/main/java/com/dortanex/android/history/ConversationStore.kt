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
            val text = file.readText()
            // Text that decodes to nothing, other than an empty list, is a corrupt file.
            ConversationArchive.decode(text).ifEmpty { check(text.isBlank() || text.trim() == "[]"); emptyList() }
        }
    } catch (e: Throwable) {
        // Any read or decode failure, even a corrupt file, returns an empty list, as having no
        // saved history; the file is set aside (conversations.json.bad), so the next save
        // doesn't overwrite what it holds.
        file.renameTo(File(file.path + ".bad"))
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
