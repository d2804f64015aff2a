package com.dortanex.android

import com.dortanex.core.Transcription
import com.dortanex.core.WordErrorRate

/** Result of an STT check run. */
data class SttCheckReport(
    val file: String,
    val backend: String,
    val transcription: Transcription,
    val durationSeconds: Float,
    val wordErrorRate: WordErrorRate?,
)
