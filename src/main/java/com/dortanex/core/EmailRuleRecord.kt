/*
 * Rule record pairing a kind and pattern with an action; defaults are source "manuel", confidence
 * 100 and enabled true.
 */
package com.dortanex.core

data class EmailRuleRecord(
    val id: Long? = null,
    val kind: String,
    val pattern: String,
    val action: String = "",
    val source: String = "manuel",
    val confidence: Int = 100,
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
