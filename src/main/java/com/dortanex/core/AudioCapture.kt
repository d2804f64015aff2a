package com.dortanex.core

import kotlinx.coroutines.flow.Flow

/** Abstraction de capture audio -> flux de trames. */
interface AudioCapture {
    /**
     * Each frame carries its own sampleRate, which may differ from STT_SAMPLE_RATE.
     */
    fun frames(): Flow<AudioFrame>
}
