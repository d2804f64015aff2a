package com.dortanex.core.notes

/**
 * A parsed note.
 * @param fields key → values.
 * @param body the body of the note.
 * @param hasFrontMatter whether a front-matter block was present.
 */
data class ParsedNote(
    val fields: Map<String, List<String>>,
    val body: String,
    val hasFrontMatter: Boolean,
) {
    fun scalar(key: String): String? = fields[key]?.firstOrNull { it.isNotBlank() }

    fun list(key: String): List<String> = fields[key].orEmpty().filter { it.isNotBlank() }
}
