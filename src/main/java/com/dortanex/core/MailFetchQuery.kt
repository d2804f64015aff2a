package com.dortanex.core

/**
 * Bornes d'une récupération de courrier : dossier, date minimale [since], nombre maximal
 * de messages et UID à partir duquel reprendre ([afterUid]).
 */
data class MailFetchQuery(
    val folder: String = "INBOX",
    val since: Long? = null,
    val maxMessages: Int = 50,
    val afterUid: String? = null,
)
