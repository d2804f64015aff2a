package com.dortanex.core

/**
 * Une variante de modèle local téléchargeable depuis Hugging Face.
 */
data class LocalModel(
    val id: String,
    val label: String,
    /** Nom du fichier GGUF. */
    val fileName: String,
    val url: String,
    /** SHA-256 attendu (64 hex). */
    val sha256: String,
    val sizeBytes: Long,
    val description: String,
)
