package com.dortanex.core

/** Ventilation des tokens du prompt envoyé par bloc. */
data class PromptBreakdown(
    val system: Int,
    val tools: Int,
    val project: Int,
    val history: Int,
    val extracts: Int,
    val question: Int,
    val template: Int,
    val exact: Boolean,
) {
    /** Somme des blocs injectés, gabarit non compris. */
    val sumOfParts: Int get() = system + tools + project + history + extracts + question
}
