package com.dortanex.core

/** Une trame audio PCM 16-bit. */
data class AudioFrame(val samples: ShortArray, val sampleRate: Int, val channels: Int = 1)
