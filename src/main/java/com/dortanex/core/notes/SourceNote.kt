package com.dortanex.core.notes

/** A note from a project folder. */
data class SourceNote(
    val projectId: String,
    val relativePath: String, // path inside the project folder
    val size: Long,
    val lastModified: Long,
    val handle: String,
) {
    val path: String get() = "$projectId/$relativePath" // path prefixed with the project
}
