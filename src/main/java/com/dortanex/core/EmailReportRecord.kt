/*
 * Report record for one time window, holding screen and spoken Markdown; id stays null until
 * assigned.
 */
package com.dortanex.core

data class EmailReportRecord(
    val id: Long? = null,
    val windowStart: Long,
    val windowEnd: Long,
    val screenMarkdown: String = "",
    val spokenMarkdown: String = "",
    val messageUids: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
