package com.dortanex.core

/**
 * Requête de création d'événement.
 */
data class CalendarRequest(
    val titre: String,
    val epochDebut: Long,
    val dureeMinutes: Int,
    val lieu: String?,
    /** `null` = aucun calendrier désigné. */
    val agenda: String? = null,
)
