package com.dortanex.core

import kotlinx.coroutines.flow.Flow

/**
 * Text-to-speech: synthesise a phrase to a stream of audio frames,
 * emitted progressively. Parallel to [SpeechToText] (audio→text) and [LlmProvider]
 * (text→text), with a [load]/[isReady]/[release] lifecycle.
 */
interface TextToSpeech {
    /** True once [load] succeeded and until [release]. */
    val isReady: Boolean

    /** Sample rate (Hz) of the emitted frames. */
    val sampleRate: Int

    /**
     * Synthesise [phrase] to frames using the [accentue] speaker. By default [accentue] is
     * ignored and this delegates to the single-argument [synthesize].
     */
    fun synthesize(phrase: String, accentue: Boolean): Flow<AudioFrame> = synthesize(phrase)

    /** Synthesise [phrase] to frames using the default voice. */
    fun synthesize(phrase: String): Flow<AudioFrame>

    /** Load model artifacts and warm the runtime. Call once. */
    suspend fun load()

    /** Release the underlying runtime. Call once at teardown. */
    fun release()
}
