package com.dortanex.core

/**
 * L'accès en lecture et en écriture aux fichiers du projet courant.
 * Les chemins sont relatifs au dossier du projet.
 */
interface ProjectFileStore {

    /** Les chemins des fichiers disponibles. */
    suspend fun list(): List<String>

    /** Le contenu d'un fichier, `null` s'il est introuvable. */
    suspend fun read(name: String): String?

    /** Remplace le contenu entier du fichier. */
    suspend fun write(name: String, content: String): String

    /** Ajoute [content] à la fin du fichier. */
    suspend fun append(name: String, content: String): String

    /** Supprime un fichier. */
    suspend fun delete(name: String): String
}
