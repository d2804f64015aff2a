/*
 * Decodes a RIFF/WAVE byte array into mono float samples and linearly resamples them to another
 * rate. read walks the chunk list after the 12-byte header. It takes format, channel count, rate
 * and bit depth from the 'fmt ' chunk and the position of the 'data' chunk. It then rejects
 * anything but 16-bit PCM or extensible format before averaging the channels of each frame.
 * decodeToMono only forwards to resample, which takes the MonoAudio that read returns.
 */
package com.dortanex.core

object PcmWav {

    private const val HEADER_BYTES = 12
    private const val FORMAT_PCM = 1
    private const val FORMAT_EXTENSIBLE = 0xFFFE

    /** Retournes le samples mono alignes sur la frequence du fichier, et cette frequence. */
    fun read(bytes: ByteArray): MonoAudio {
        require(bytes.size >= HEADER_BYTES) { "Fichier WAV trop court : ${bytes.size} octets" }
        require(ascii(bytes, 0, 4) == "RIFF" && ascii(bytes, 8, 4) == "WAVE") {
            "En-tête WAV invalide (RIFF/WAVE attendu)"
        }
        // Chunks start right after 'RIFF', its 4-byte size and 'WAVE'.
        var offset = HEADER_BYTES
        var sampleRate = 0
        var channels = 0
        var bitsPerSample = 0
        var format = 0
        var dataOffset = -1
        var dataLength = 0
        // Stops when fewer than 8 bytes remain for a chunk id and size; a later duplicate chunk
        // overwrites the values recorded earlier.
        while (offset + 8 <= bytes.size) {
            val chunkId = ascii(bytes, offset, 4)
            val chunkSize = readInt(bytes, offset + 4)
            val chunkData = offset + 8
            when (chunkId) {
                "fmt " -> {
                    // Requires the 16 bytes holding format, channels, rate and bits, at relative
                    // offsets 0, 2, 4 and 14.
                    require(chunkData + 16 <= bytes.size) { "Chunk 'fmt ' tronqué" }
                    // Code de format lu sans signe (0xFFFE pour WAVE_FORMAT_EXTENSIBLE).
                    format = readShort(bytes, chunkData) and 0xFFFF
                    channels = readShort(bytes, chunkData + 2)
                    sampleRate = readInt(bytes, chunkData + 4)
                    bitsPerSample = readShort(bytes, chunkData + 14)
                }

                "data" -> {
                    dataOffset = chunkData
                    // Clamps a declared size that runs past the end of the array, so a truncated
                    // file still yields the samples present.
                    dataLength = chunkSize.coerceAtMost(bytes.size - chunkData).coerceAtLeast(0)
                }
            }
            // A negative or oversized size cannot lead to a next chunk, so the walk ends here,
            // after this chunk has already been recorded.
            if (chunkSize < 0 || chunkSize > bytes.size - chunkData) break
            // Chunks alignes sur 2 octets (RIFF).
            offset = chunkData + chunkSize + (chunkSize and 1)
        }
        require(dataOffset >= 0) { "Chunk 'data' absent du WAV" }
        require(format == FORMAT_PCM || format == FORMAT_EXTENSIBLE) {
            "WAV non PCM (format=$format)"
        }
        require(bitsPerSample == 16) { "WAV 16 bits attendu, reçu $bitsPerSample" }
        require(channels >= 1) { "Nombre de canaux invalide : $channels" }
        require(sampleRate > 0) { "Fréquence d'échantillonnage invalide : $sampleRate" }

        // Example: 4000 data bytes in stereo give 4000 / 2 / 2 = 1000 frames; a trailing partial
        // frame is dropped.
        val frames = dataLength / 2 / channels
        val samples = FloatArray(frames)
        var pos = dataOffset
        for (frame in 0 until frames) {
            var sum = 0f
            for (channel in 0 until channels) {
                // Dividing by 32768 keeps each sample in [-1, 1).
                sum += readShort(bytes, pos) / 32768f
                pos += 2
            }
            samples[frame] = sum / channels
        }
        return MonoAudio(samples, sampleRate)
    }

    fun resample(audio: MonoAudio, targetSampleRate: Int): MonoAudio {
        // Returns the input unchanged for an equal rate, empty samples or a non-positive target.
        if (audio.sampleRate == targetSampleRate || audio.samples.isEmpty() || targetSampleRate <= 0) {
            return audio
        }
        val ratio = audio.sampleRate.toDouble() / targetSampleRate
        // Example: 48000 samples at 48000 Hz to 16000 Hz give a ratio of 3.0 and 16000 output
        // samples; at least one sample is always produced.
        val size = (audio.samples.size / ratio).toInt().coerceAtLeast(1)
        val out = FloatArray(size)
        for (i in out.indices) {
            val src = i * ratio
            val index = src.toInt().coerceAtMost(audio.samples.size - 1)
            val next = (index + 1).coerceAtMost(audio.samples.size - 1)
            // Example: src 2.5 blends samples 2 and 3 equally; at the last index next equals
            // index, so the final value is held.
            val fraction = (src - index).toFloat()
            out[i] = audio.samples[index] * (1f - fraction) + audio.samples[next] * fraction
        }
        return MonoAudio(out, targetSampleRate)
    }

    fun decodeToMono(audio: MonoAudio, targetSampleRate: Int): MonoAudio {
        return resample(audio, targetSampleRate)
    }

    /**
     * Maps each byte to the char with the same code 0-255, so chunk ids compare as plain ASCII
     * text.
     */
    private fun ascii(bytes: ByteArray, offset: Int, length: Int): String {
        return buildString(length) {
            for (i in 0 until length) append((bytes[offset + i].toInt() and 0xFF).toChar())
        }
    }

    /**
     * Reads a little-endian 16-bit value and sign-extends it, so bytes FF FF give -1.
     */
    private fun readShort(bytes: ByteArray, offset: Int): Int {
        val value = (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
        return if (value and 0x8000 != 0) value - 0x10000 else value
    }

    /**
     * Reads a little-endian 32-bit value; sizes of 2^31 or more come out negative, and the chunk
     * loop then stops.
     */
    private fun readInt(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or
                ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
                ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
                ((bytes[offset + 3].toInt() and 0xFF) shl 24)
}
