package com.dortanex.core.notes

import java.io.FileNotFoundException

/**
 * Où vivent les notes.
 *
 * Le découpage en deux opérations (lister sans ouvrir, lire une à une) fait qu'un fichier
 * qui échoue à la lecture ne casse rien d'autre.
 */
interface NoteSource {

    /** Toutes les notes de tous les projets, **sans ouvrir** un seul fichier. */
    fun listNotes(): List<SourceNote>

    /** Les notes d'un seul projet. */
    fun listNotes(project: String): List<SourceNote> =
        listNotes().filter { it.projectId == project }

    /**
     * Le contenu de la note — et **seulement** d'elle.
     *
     * @throws FileNotFoundException si la note figure encore dans la liste mais n'est plus
     *   ouvrable : l'indexeur le compte et passe au suivant, il ne s'arrête pas.
     */
    @Throws(FileNotFoundException::class)
    fun read(note: SourceNote): String
}
