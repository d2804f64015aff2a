package com.dortanex.core

/**
 * Reconnaissance de la parole (STT) sur l'audio complet d'un tour de parole.
 */
interface SpeechToText {

    /** Charge le modèle. */
    suspend fun load()

    /**
     * Transcrit l'audio complet d'un tour de parole.
     *
     * @param samples échantillons audio.
     * @param sampleRate fréquence des échantillons entrants.
     */
    suspend fun transcribe(samples: FloatArray, sampleRate: Int): Transcription

    /**
     * Counterpart of load. Unlike load and transcribe, it does not suspend.
     */
    fun release()

    /** Vrai une fois le modèle chargé, prêt à transcrire. */
    fun isReady(): Boolean
}
