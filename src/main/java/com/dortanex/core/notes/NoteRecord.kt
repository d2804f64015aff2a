package com.dortanex.core.notes

/** Métadonnées cherchables d'une note indexée. */
data class NoteRecord(
    val id: String,
    val projectId: String,
    val path: String,
    val title: String,
    val type: String,
    /** Date de la note : celle du front matter, sinon le jour de dernière modification. */
    val date: String,
    val keywords: String,
    val body: String,
    val contentHash: String,
    val size: Long,
    val modified: Long,
)
