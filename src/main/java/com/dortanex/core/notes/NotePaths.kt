package com.dortanex.core.notes

/**
 * Règles d'exclusion, appliquées **aux chemins**, sans jamais les ouvrir, les hasher ni
 * les parser.
 *
 * Sont exclus, à tout niveau de profondeur : les dossiers de [EXCLUDED_DIRS] et tout
 * dossier **caché** (nom débutant par un point).
 */
object NotePaths {

    /** Dossiers exclus à tout niveau de profondeur du coffre. */
    val EXCLUDED_DIRS: Set<String> = setOf("discussions", "images", "webpages")

    /** Exclu si le dossier est noir-listé **ou caché** (nom débutant par un point). */
    fun isExcludedDir(name: String): Boolean =
        name.startsWith(".") || name.lowercase() in EXCLUDED_DIRS

    /**
     * Un chemin relatif (au-dessous de la racine de projet) est-il une note indexable ?
     * Décidé **sans toucher au fichier** : nom du fichier, puis chaque segment du dossier.
     */
    fun isIndexable(relativePath: String): Boolean {
        val segments = relativePath.split(*charArrayOf()).filter(String::isNotEmpty)
        if (segments.isEmpty()) return false
        val file = segments.last()
        if (file.startsWith(".")) return false
        if (!file.endsWith("", ignoreCase = true)) return false
        return segments.dropLast(1).none(::isExcludedDir)
    }
}
