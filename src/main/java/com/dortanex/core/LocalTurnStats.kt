package com.dortanex.core

/**
 * Statistiques du dernier tour de génération en mode local.
 */
data class LocalTurnStats(
    /** Tokens du prompt de ce tour. */
    val promptTokens: Int,
    /** Tokens du prompt servis depuis le cache. */
    val cachedTokens: Int,
    /** Tokens générés (réponse). */
    val outputTokens: Int,
    /** Temps passé à traiter le prompt, ms. */
    val promptMs: Long,
    /** Temps de génération, ms. */
    val generationMs: Long,
) {
    /** Vitesse de décodage (génération seule). 0 si non mesurable. */
    val tokensPerSecond: Double
        get() = if (generationMs > 0) outputTokens * 1000.0 / generationMs else 0.0
}
