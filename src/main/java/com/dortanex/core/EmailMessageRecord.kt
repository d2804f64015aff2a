/*
 * Holds one stored email and its classification; only accountUid and messageUid lack defaults.
 */
package com.dortanex.core

/**
 * id stays null until assigned, and createdAt is read from the clock at construction.
 */
data class EmailMessageRecord(
    val id: Long? = null,
    val accountUid: String,
    val messageUid: String,
    val internetMessageId: String = "",
    val folder: String = "INBOX",
    val fromAddress: String = "",
    val fromName: String = "",
    val toAddresses: String = "",
    val subject: String = "",
    val dateSent: Long = 0L,
    val snippet: String = "",
    val bodyText: String = "",
    val hasAttachment: Boolean = false,
    val attachmentNames: String = "",
    val category: String = "",
    val urgency: String = "",
    val reviewed: Boolean = false,
    val headersHash: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
