package com.dortanex.core

/**
 * Un fichier du projet (page, stylesheet, script, code, image…).
 * [content] est le texte du fichier ; vide pour une image.
 */
data class ProjectAsset(

    /** Le chemin du fichier dans le projet. */
    val path: String,

    /** Le genre du fichier (voir [ProjectAssetKind]). */
    val kind: ProjectAssetKind,

    /** Le texte du fichier ; vide pour une image. */
    val content: String,
)
