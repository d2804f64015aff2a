package com.dortanex.android

import java.io.File

/** A WAV sample with an optional reference transcript. */
data class SttSample(
    val wav: File,
    val reference: String?,
)
