package com.dortanex.core

/**
 * Un fichier ou dossier d'un stockage cloud.
 */
data class CloudFile(
    val path: String,
    val name: String,
    val size: Long,
    val modified: String,
    val isFolder: Boolean,
)
