package com.dortanex.core.notes

/** Empreinte connue pour un chemin. */
data class NoteState(
    val size: Long,
    val modified: Long,
    val contentHash: String,
)
