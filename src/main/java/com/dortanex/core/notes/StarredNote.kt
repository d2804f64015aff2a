package com.dortanex.core.notes

import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Starred notes.
 *
 * A pinned note keeps a response to a question, or a user message.
 * We build its file (front matter, file name, Markdown body) and its
 * hash: hashing the question + answer gives the same hash when the same
 * response to the same question is pinned again.
 */
object StarredNote {

    /** Subfolder of the notes tree where the starred notes land. */
    const val DIR = "retenu"

    /** A built note: file name, content and hash. */
    class Built(val fileName: String, val content: String, val hash: String)

    /**
     * Build a pinned note. @param answer `null` → bookmark a user message
     * (free note); otherwise question + answer mode.
     */
    fun build(
        project: String,
        question: String,
        answer: String?,
        nowMillis: Long,
        zone: ZoneId,
    ): Built {
        val dateTime = Instant.ofEpochMilli(nowMillis).atZone(zone)
        val date = dateTime.format(DAY)
        val time = dateTime.format(MINUTE)
        val hash = hash(question, answer)
        val subject = subject(question)
        val type = if (answer == null) "message" else "reponse"

        val content = buildString {
            append("---\n")
            append("id: $date-$time-$hash\n")
            append("projet: ").append(yamlText(project)).append('\n')
            append("type: $type\n")
            append("date: $date\n")
            append("sujet: \"").append(subject).append("\"\n")
            append("source: utilisateur\n")
            append("---\n\n")
            if (answer == null) {
                append(question.trim()).append('\n')
            } else {
                append("## Question\n\n").append(question.trim()).append("\n\n")
                append("## Réponse\n\n").append(answer.trim()).append('\n')
            }
        }
        val fileName = "$date-$time-${slug(question)}-$hash"
        return Built(fileName, content, hash)
    }

    /** Short identifier built from the first 4 bytes of the SHA-256 of question and answer. */
    fun hash(question: String, answer: String?): String {
        val key = question.trim() + "" + (answer ?: "").trim()
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return digest.take(4).joinToString("") { "".format(it) }
    }

    /** Recovers the hash from a pinned note file name. */
    fun hashOfFileName(name: String): String? =
        FILE_HASH.find(name)?.groupValues?.get(1)

    // --- Internals.

    internal fun subject(text: String): String {
        val line = text.trim().lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
        val clean = line.replace('"', '\'').replace('\\', '/').trim()
        return if (clean.length > 60) clean.take(59).trimEnd() + "" else clean
    }

    internal fun slug(text: String): String {
        val folded = Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
            .replace(Regex(""), "")
            .lowercase()
        val slug = folded.replace(Regex(""), "-").trim(*charArrayOf()).take(40).trim(*charArrayOf())
        return slug.ifEmpty { "note" }
    }

    private fun yamlText(value: String): String =
        "\"" + value.replace('"', '\'').replace('\n', ' ').trim() + "\""

    private val FILE_HASH = Regex("")

    private val DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val MINUTE = DateTimeFormatter.ofPattern("")
}
