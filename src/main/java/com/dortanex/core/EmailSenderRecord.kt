/*
 * Per-sender record keyed by email, holding exchange counts, reply timing and a Markdown summary;
 * counters default to zero.
 */
package com.dortanex.core

data class EmailSenderRecord(
    val email: String,
    val displayName: String = "",
    val firstSeen: Long = 0,
    val lastSeen: Long = 0,
    val exchangeCount: Int = 0,
    val lastReplyAt: Long? = null,
    val avgReplyMinutes: Int = 0,
    val summaryMarkdown: String = "",
    val summaryUpTo: Long = 0,
    val manualNote: String = "",
)
