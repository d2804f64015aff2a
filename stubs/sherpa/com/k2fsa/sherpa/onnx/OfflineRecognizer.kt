// sherpa-onnx stand-in (see ToneCode.kt): the offline recogniser, reading the tone code.
package com.k2fsa.sherpa.onnx

data class FeatureConfig(
    var sampleRate: Int = 16000,
    var featureDim: Int = 80,
)

data class OfflineNemoEncDecCtcModelConfig(
    var model: String = "",
)

data class OfflineQwen3AsrModelConfig(
    var convFrontend: String = "",
    var encoder: String = "",
    var decoder: String = "",
    var tokenizer: String = "",
)

data class OfflineModelConfig(
    var nemoCtc: OfflineNemoEncDecCtcModelConfig = OfflineNemoEncDecCtcModelConfig(),
    var qwen3Asr: OfflineQwen3AsrModelConfig = OfflineQwen3AsrModelConfig(),
    var numThreads: Int = 1,
    var tokens: String = "",
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

data class OfflineRecognizerResult(val text: String, val lang: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var result = OfflineRecognizerResult("", "")

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    init {
        val model = config.modelConfig
        // Checks only that each non-empty path exists and never loads a model, whereas sherpa-onnx
        // loads the model files given here.
        ToneCode.requireFiles(
            model.nemoCtc.model, model.qwen3Asr.convFrontend, model.qwen3Asr.encoder,
            model.qwen3Asr.decoder, model.qwen3Asr.tokenizer, model.tokens,
        )
    }

    fun createStream(): OfflineStream = OfflineStream()

    /** The tone code tells no language: lang stays empty. */
    fun decode(stream: OfflineStream) {
        stream.result = OfflineRecognizerResult(ToneCode.decode(stream.samples, stream.sampleRate), "")
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = stream.result

    /**
     * This does nothing, while the sherpa-onnx recogniser frees its native resources on release.
     */
    fun release() = Unit
}
