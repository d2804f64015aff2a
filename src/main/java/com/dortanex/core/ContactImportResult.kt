package com.dortanex.core

/** Résultat d'un import de carnet : contacts importés et doublons. */
data class ContactImportResult(
    val imported: Int,
    val duplicates: Int,
)
