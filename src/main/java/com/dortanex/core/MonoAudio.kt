/*
 * Holds mono PCM samples and their rate; duration is samples divided by rate, or zero when the
 * rate is not positive.
 */
package com.dortanex.core

/** Signal PCM mono. */
data class MonoAudio(
    val samples: FloatArray,
    val sampleRate: Int,
) {
    val durationSeconds: Float
        get() = if (sampleRate <= 0) 0f else samples.size.toFloat() / sampleRate
}
