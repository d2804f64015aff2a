/*
 * Plays frames through one streaming AudioTrack kept in track. play() reuses the track while the
 * frame's sample rate matches and otherwise calls open(), which releases the old track and builds
 * a new one that is already started. stop() drops the audio still queued but leaves the track
 * playing for the next frame.
 */
package com.dortanex.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.dortanex.core.AudioFrame
import com.dortanex.core.AudioPlayback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [AudioPlayback] on an [AudioTrack] in streaming mode, made again when the sample rate changes. */
class AndroidAudioPlayback : AudioPlayback {
    private var track: AudioTrack? = null

    override suspend fun play(frame: AudioFrame) = withContext(Dispatchers.IO) {
        // A frame at a new rate, for example 22050 after 16000, goes through open(), so only one
        // track is ever alive.
        val current = track?.takeIf { it.sampleRate == frame.sampleRate } ?: open(frame.sampleRate)
        // PCM 16-bit as bytes, in the platform's order.
        val bytes = ByteBuffer.allocate(frame.samples.size * 2).order(ByteOrder.nativeOrder())
        bytes.asShortBuffer().put(frame.samples)
        // The byte-array write blocks until the bytes are queued, which is why play() runs on the
        // IO dispatcher.
        current.write(bytes.array(), 0, bytes.capacity())
        Unit
    }

    private fun open(sampleRate: Int): AudioTrack {
        track?.release()
        val format = AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // sampleRate / 5 is the floor on the buffer in bytes. At 16000 Hz that is 3200 bytes, 1600
        // mono samples, about 100 ms.
        return AudioTrack(attributes, format, bufferSize.coerceAtLeast(sampleRate / 5), AudioTrack.MODE_STREAM, 0)
            .also { track = it; it.play() }
    }

    override fun stop() {
        // pause then flush discards what was written but not yet played, and play() restarts the
        // track so the next write sounds without reopening it.
        track?.run {
            pause()
            flush()
            play()
        }
    }
}
