/*
 * Contacts parsed from vCard data, plus how many cards were skipped.
 */
package com.dortanex.core

data class VCardParseResult(
    val contacts: List<ContactRecord>,
    val skippedCards: Int,
)
