package com.dortanex.core

/**
 * Un rendez-vous de l'agenda, tel que présenté à l'utilisateur.
 */
data class AgendaEntry(
    val titre: String,
    val debutLisible: String,
    val lieu: String?,
    val agenda: String? = null,
)
