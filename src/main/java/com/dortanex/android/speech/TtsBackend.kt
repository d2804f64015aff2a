/*
 * Lists the TTS voices, each with its folder under the models directory, a display label and a
 * model file name; TtsBundle also expects that name plus .json beside it.
 */
package com.dortanex.android.speech

/**
 * Supported TTS backends.
 */
enum class TtsBackend(
    val directoryName: String,
    val label: String,
    val modelFile: String,
) {
    VITS_SIWIS_FR(
        directoryName = "tts-vits-siwis-fr",
        label = "VITS Piper Siwis FR",
        modelFile = "fr_FR-siwis-medium.onnx",
    ),
    VITS_AMY_EN(
        directoryName = "tts-vits-amy-en",
        label = "VITS Piper Amy EN",
        modelFile = "en_US-amy-medium.onnx",
    ),
    VITS_TOM_FR(
        directoryName = "tts-vits-tom-fr",
        label = "VITS Piper Tom FR",
        modelFile = "fr_FR-tom-medium.onnx",
    ),
}
