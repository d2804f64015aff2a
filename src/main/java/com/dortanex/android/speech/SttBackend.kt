package com.dortanex.android.speech

/** Moteurs de reconnaissance que Dortanex sait faire tourner. */
enum class SttBackend(
    val directoryName: String,
    val label: String,
    val featureDim: Int,
) {
    /** Qwen3-ASR 0.6B int8. */
    QWEN3_ASR(
        directoryName = "qwen3-asr-0.6b-int8",
        label = "Qwen3-ASR 0.6B int8",
        featureDim = 128,
    ),

    /** NVIDIA FastConformer CTC (français et autres langues), int8. */
    FAST_CONFORMER_CTC(
        directoryName = "fastconformer-ctc-fr",
        label = "FastConformer CTC fr+5 int8",
        featureDim = 80,
    ),
}
