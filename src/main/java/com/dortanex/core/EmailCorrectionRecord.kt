/*
 * Holds one correction for a message UID, stamped at creation in milliseconds.
 */
package com.dortanex.core

data class EmailCorrectionRecord(
    val id: Long? = null,
    val messageUid: String = "",
    val kind: String,
    val value: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
