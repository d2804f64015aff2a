package com.dortanex.android

import com.dortanex.core.MonoAudio
import com.dortanex.core.PcmWav
import com.dortanex.core.STT_SAMPLE_RATE
import java.io.File

/**
 * Reads the whole file into memory before decoding, passing STT_SAMPLE_RATE.
 */
suspend fun decodeWavFile(file: File): MonoAudio =
    PcmWav.decodeToMono(PcmWav.read(file.readBytes()), STT_SAMPLE_RATE)
