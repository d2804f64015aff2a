package com.dortanex.core

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class PcmWavTest {

    private fun ByteArrayOutputStream.int32(v: Int) = repeat(4) { write(v shr (8 * it)) }
    private fun ByteArrayOutputStream.int16(v: Int) = repeat(2) { write(v shr (8 * it)) }
    private fun ByteArrayOutputStream.ascii(s: String) = write(s.toByteArray(Charsets.US_ASCII))

    /** A 16-bit WAV whose data chunk announces [dataSize] bytes, preceded by an odd-sized LIST chunk. */
    private fun wav(channels: Int, rate: Int, samples: IntArray, dataSize: Int = samples.size * 2): ByteArray {
        val out = ByteArrayOutputStream()
        out.ascii("RIFF"); out.int32(0); out.ascii("WAVE")
        out.ascii("fmt "); out.int32(16)
        out.int16(1); out.int16(channels); out.int32(rate); out.int32(rate * channels * 2)
        out.int16(channels * 2); out.int16(16)
        // 3 bytes of data and one pad byte: the next chunk starts on an even offset.
        out.ascii("LIST"); out.int32(3); out.ascii("abc"); out.write(0)
        out.ascii("data"); out.int32(dataSize)
        samples.forEach { out.int16(it) }
        return out.toByteArray()
    }

    @Test
    fun readsAStereoFileAsTheAverageOfItsChannels() {
        val audio = PcmWav.read(wav(2, 48000, intArrayOf(16384, -16384, 16384, 16384, -32768, 0)))
        assertEquals(48000, audio.sampleRate)
        assertArrayEquals(floatArrayOf(0f, 0.5f, -0.5f), audio.samples, 0f)

        val resampled = PcmWav.resample(PcmWav.read(wav(1, 48000, IntArray(4800) { 1000 })), 16000)
        assertEquals(16000, resampled.sampleRate)
        assertEquals(1600, resampled.samples.size)
    }

    @Test
    fun aDataChunkLongerThanTheFileIsReadUpToItsLastWholeFrame() {
        // The header claims 1000 bytes; only 3 stereo samples follow: one whole frame.
        val audio = PcmWav.read(wav(2, 16000, intArrayOf(8192, 8192, 100), dataSize = 1000))
        assertArrayEquals(floatArrayOf(0.25f), audio.samples, 0f)
    }
}
