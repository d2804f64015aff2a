/*
 * Holds a reply draft for a message UID, with status "brouillon" by default and both timestamps
 * defaulting to construction time in milliseconds.
 */
package com.dortanex.core

data class EmailDraftRecord(
    val id: Long? = null,
    val messageUid: String = "",
    val toAddress: String = "",
    val subject: String = "",
    val body: String = "",
    val status: String = "brouillon",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
