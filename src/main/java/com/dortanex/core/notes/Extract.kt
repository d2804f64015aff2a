package com.dortanex.core.notes

/**
 * Un extrait de note proposé au modèle.
 *
 * @property projectId projet auquel la note est rattachée.
 * @property score score de pertinence de l'extrait.
 */
data class Extract(
    val title: String,
    val path: String,
    val projectId: String,
    val date: String,
    val text: String,
    val score: Double,
)
