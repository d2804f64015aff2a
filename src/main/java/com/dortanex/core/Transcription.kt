package com.dortanex.core

/** Result of a speech transcription. */
data class Transcription(
    val text: String,
    val language: String? = null,
    /** Time spent decoding, in milliseconds. */
    val decodingMs: Long = 0,
    /** Real-time factor of the decode. 0f when unknown. */
    val realTimeFactor: Float = 0f,
)
