package com.dortanex.android

import com.dortanex.core.MonoAudio
import com.dortanex.core.PcmWav
import java.io.File

/**
 * Reads the whole file into memory before decoding, passing 16_000.
 */
suspend fun decodeWavFile(file: File): MonoAudio =
    PcmWav.decodeToMono(PcmWav.read(file.readBytes()), 16_000)
