package com.dortanex.core

import com.dortanex.core.notes.Extract

/**
 * Trace brute d'un tour de chat : les textes injectés et les métriques de timing
 * (retrieval / premier token / total).
 */
data class TurnTrace(
    val startedAt: Long,
    val question: String,
    /** System prompt envoyé. */
    val systemText: String,
    /** Bloc projet injecté. */
    val projectText: String,
    /** Dialogue précédent envoyé au modèle. */
    val historyText: String,
    /** Passages extraits concaténés tels qu'injectés. */
    val extractsText: String,
    val extracts: List<Extract>,
    val retrievalMs: Long,
    /** Attente avant le 1er token. */
    val firstTokenMs: Long,
    val totalMs: Long,
    /** Réponse produite. */
    val answer: String = "",
    val answerChars: Int = answer.length,
)
