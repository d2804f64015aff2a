// sherpa-onnx stand-in (see ToneCode.kt): the voice activity detector, cutting by energy.
package com.k2fsa.sherpa.onnx

data class SileroVadModelConfig(
    var model: String = "",
    var threshold: Float = 0.5f,
    var minSilenceDuration: Float = 0.25f,
    var minSpeechDuration: Float = 0.25f,
    var windowSize: Int = 512,
    var maxSpeechDuration: Float = 5.0f,
)

data class VadModelConfig(
    var sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    var sampleRate: Int = 16000,
    var numThreads: Int = 1,
)

class SpeechSegment(val start: Int, val samples: FloatArray)

/**
 * Cuts speech from silence window by window: a window is speech when its energy, as a score
 * rms / (rms + 0.01) between 0 and 1, reaches the threshold. A segment closes after
 * minSilenceDuration of silence (or at maxSpeechDuration) and is kept if it lasted
 * minSpeechDuration; it runs from its first speech window to its last.
 */
class Vad(val config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig
    private val segments = ArrayDeque<SpeechSegment>()
    private val speech = ArrayList<FloatArray>()
    private var speechLength = 0
    private var position = 0
    private var speechStart = -1
    private var silence = 0

    init {
        ToneCode.requireFiles(silero.model)
    }

    fun acceptWaveform(samples: FloatArray) {
        val rms = ToneCode.rms(samples)
        val voiced = rms / (rms + 0.01f) >= silero.threshold
        if (voiced) {
            if (speechStart < 0) speechStart = position
            silence = 0
        } else if (speechStart >= 0) {
            silence += samples.size
        }
        if (speechStart >= 0) {
            speech += samples.copyOf()
            speechLength += samples.size
        }
        position += samples.size
        when {
            speechStart >= 0 && silence >= silero.minSilenceDuration * config.sampleRate -> close()
            speechLength - silence >= silero.maxSpeechDuration * config.sampleRate -> close()
        }
    }

    private fun close() {
        val length = speechLength - silence
        if (length >= silero.minSpeechDuration * config.sampleRate) {
            val all = speech.reduce { a, b -> a + b }
            segments.addLast(SpeechSegment(speechStart, all.copyOf(length)))
        }
        speech.clear()
        speechLength = 0
        speechStart = -1
        silence = 0
    }

    fun empty(): Boolean = segments.isEmpty()

    fun front(): SpeechSegment = segments.first()

    fun pop() {
        segments.removeFirstOrNull()
    }

    fun flush() {
        if (speechStart >= 0) close()
    }

    fun reset() {
        segments.clear()
        speech.clear()
        speechLength = 0
        speechStart = -1
        silence = 0
        position = 0
    }

    fun release() = reset()
}
