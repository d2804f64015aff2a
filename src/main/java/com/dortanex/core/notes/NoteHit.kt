package com.dortanex.core.notes

/** Un résultat de recherche plein texte (BM25). */
data class NoteHit(
    val id: String,
    val projectId: String,
    val path: String,
    val title: String,
    val type: String,
    val date: String,
    val snippet: String,
    /** Plus c'est haut, mieux c'est (BM25 renvoyé inversé). */
    val score: Double,
)
