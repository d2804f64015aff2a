// sherpa-onnx stand-in (see ToneCode.kt): the synthesiser, writing text in the tone code.
package com.k2fsa.sherpa.onnx

data class OfflineTtsVitsModelConfig(
    var model: String = "",
    var tokens: String = "",
    var dataDir: String = "",
)

data class OfflineTtsModelConfig(
    var vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    var numThreads: Int = 1,
)

data class OfflineTtsConfig(
    var model: OfflineTtsModelConfig = OfflineTtsModelConfig(),
    var maxNumSentences: Int = 1,
)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(val config: OfflineTtsConfig) {
    init {
        val vits = config.model.vits
        ToneCode.requireFiles(vits.model, vits.tokens, vits.dataDir)
    }

    fun sampleRate(): Int = SAMPLE_RATE

    /** One tone per character; a slower [speed] makes longer tones. [sid] names the one voice. */
    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio =
        GeneratedAudio(ToneCode.encode(text, SAMPLE_RATE, speed), SAMPLE_RATE)

    fun release() = Unit

    private companion object {
        const val SAMPLE_RATE = 22050
    }
}
