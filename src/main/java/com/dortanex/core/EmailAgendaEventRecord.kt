package com.dortanex.core

/**
 * Agenda event tied to an email source, spanning [startAt] to [endAt].
 */
data class EmailAgendaEventRecord(
    val id: Long? = null,
    val source: String,
    val sourceUid: String = "",
    val title: String = "",
    val startAt: Long,
    val endAt: Long,
    val clientRef: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
)
