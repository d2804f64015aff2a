package com.dortanex.core

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Sérialisation des projets ([StoredProject]) en JSON.
 */
object ProjectArchive {

    private val json = Json {
        encodeDefaults = true
        // Keys absent from StoredProject are skipped, so JSON with extra fields still decodes.
        ignoreUnknownKeys = true
    }

    /** Le contenu persisté : la liste des projets. */
    fun encode(projects: List<StoredProject>): String =
        json.encodeToString(projects)

    /**
     * Le contenu persisté, ou liste vide si le texte est vide ou
     * illisible.
     */
    fun decode(text: String): List<StoredProject> {
        if (text.isBlank()) return emptyList()
        return try {
            json.decodeFromString(text)
        } catch (_: Throwable) {
            // Any parse failure gives an empty list rather than throwing.
            emptyList()
        }
    }
}
