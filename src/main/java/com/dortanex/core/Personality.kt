package com.dortanex.core

/**
 * Une personnalité : un invité avec son rôle, sa description et le
 * [systemPrompt] qui définit sa façon d'intervenir.
 */
data class Personality(
    val id: String,
    val firstName: String,
    val role: String,
    val description: String,
    val systemPrompt: String,
    val temperature: Double,
    /** Nom de la voix choisie à la création de l'invité ; `null` si aucune. */
    val voiceId: String? = null,
    /** Le genre de la voix à la création ; false si inconnu. */
    val maleVoice: Boolean = false,
    /** Facteur de rythme à la création ; 1.0 si inconnu. */
    val speechRate: Double = 1.0,
    /** Pause après la prise de parole, ms ; 0 si inconnue. */
    val pauseMs: Int = 0,
    /** Invité autorisé à chercher sur le web ; false par défaut. */
    val canUseWeb: Boolean = false,
)
