/*
 * Turns the microphone into a cold flow of 16-bit mono frames at STT_SAMPLE_RATE. Each collection
 * makes its own AudioRecord and reads into one reused buffer until the collecting coroutine is
 * cancelled. When collection ends, the recorder is stopped and released, and all of this runs on
 * the IO dispatcher.
 */
package com.dortanex.android

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.dortanex.core.AudioCapture
import com.dortanex.core.AudioFrame
import com.dortanex.core.STT_SAMPLE_RATE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive

/** [AudioCapture] on the phone's microphone ([AudioRecord]): 16 kHz mono PCM 16-bit, read while collected. */
class AndroidAudioCapture(private val bufferSamples: Int = 1024) : AudioCapture {
    // RECORD_AUDIO is declared in the manifest and granted by the user.
    @SuppressLint("MissingPermission")
    override fun frames(): Flow<AudioFrame> = flow {
        val minBytes = AudioRecord.getMinBufferSize(STT_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer holds at least bufferSamples * 4 bytes, which is twice one read of 16-bit
        // samples. With the default 1024 samples that is 4096 bytes, unless the platform minimum
        // is larger.
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, STT_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBytes, bufferSamples * 4),
        )
        try {
            record.startRecording()
            val buffer = ShortArray(bufferSamples)
            while (currentCoroutineContext().isActive) {
                val read = record.read(buffer, 0, buffer.size)
                // A negative count is an AudioRecord error code, and check turns it into an
                // IllegalStateException that ends the flow.
                check(read >= 0) { "AudioRecord.read: $read" }
                // copyOf(read) keeps only the samples filled by this read and gives the frame its
                // own array, because the next read overwrites buffer.
                emit(AudioFrame(buffer.copyOf(read), STT_SAMPLE_RATE))
            }
        } finally {
            // Reached on cancellation as well as on a read error, so the recorder is not left
            // running after the collector stops.
            record.stop()
            record.release()
        }
    }.flowOn(Dispatchers.IO)
}
