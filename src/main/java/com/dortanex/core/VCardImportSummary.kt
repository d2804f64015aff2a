/*
 * Counts reported after a vCard import: contacts added, duplicates and skipped cards.
 */
package com.dortanex.core

data class VCardImportSummary(
    val imported: Int,
    val duplicates: Int,
    val skippedCards: Int,
)
