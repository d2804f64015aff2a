// The phone's microphone, speaker and installed speech models, as the start plays them under
// Robolectric: the microphone (ShadowAudioRecord's source) hears what the user says, paced in real
// time, and silence otherwise; the speaker (ShadowAudioTrack's written bytes) counts what the app
// plays and takes as long as a speaker would to play it.
package com.dortanex.start

import android.content.Context
import android.media.AudioRecord
import com.dortanex.android.speech.SttModelStore
import com.dortanex.android.speech.TtsBackend
import com.dortanex.android.speech.TtsModelStore
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import java.io.File
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

object PhoneAudio {
    private const val RATE = 16_000
    private var voice = ShortArray(0)
    private var heard = 0

    /** Milliseconds of audio the app has played. */
    val playedMs = AtomicLong()

    fun install() {
        playedMs.set(0)
        synchronized(this) { voice = ShortArray(0); heard = 0 }
        // Robolectric asks for the source at every read: one Microphone per recording.
        val recordings = WeakHashMap<AudioRecord, Microphone>()
        ShadowAudioRecord.setSourceProvider { record -> synchronized(recordings) { recordings.getOrPut(record) { Microphone() } } }
        ShadowAudioTrack.addAudioDataListener { _, bytes, format ->
            val ms = bytes.size / 2L / format.channelCount * 1000 / format.sampleRate
            playedMs.addAndGet(ms)
            Thread.sleep(ms)
        }
    }

    /** Placeholder files where an installed STT bundle (with the VAD) and TTS bundle leave theirs. */
    fun placeSpeechModels(context: Context) {
        val stt = SttModelStore.bundles(context).first()
        val tts = TtsModelStore.bundle(context, TtsBackend.VITS_SIWIS_FR)
        val model = tts.backend.modelFile
        (stt.requiredFiles + stt.vad + listOf(tts.file(model), tts.file("$model.json"), tts.file("tokens.txt"), File(tts.dataDir, "phontab")))
            .forEach { it.parentFile?.mkdirs(); it.writeText("placeholder") }
    }

    /**
     * The user says [text]: the stand-in TTS's signal for it, at the microphone's 16 kHz, then
     * [silenceMs] of silence. Returns how long that lasts, in milliseconds.
     */
    fun say(text: String, silenceMs: Int = 1000): Long {
        val audio = OfflineTts(OfflineTtsConfig()).generate(text)
        val count = (audio.samples.size.toLong() * RATE / audio.sampleRate).toInt()
        val signal = ShortArray(count + RATE * silenceMs / 1000) { i ->
            if (i >= count) return@ShortArray 0
            val at = i.toDouble() * audio.sampleRate / RATE
            val k = at.toInt()
            val next = audio.samples.getOrElse(k + 1) { 0f }
            ((audio.samples[k] * (1 - (at - k)) + next * (at - k)) * 32767).toInt().toShort()
        }
        synchronized(this) { voice = voice.copyOfRange(heard, voice.size) + signal; heard = 0 }
        return signal.size * 1000L / RATE
    }

    /** True once the microphone has heard all that was said. */
    fun heardAll(): Boolean = synchronized(this) { heard >= voice.size }

    /** Forgets what the microphone did not hear (the app was not listening). */
    fun forgetUnheard() = synchronized(this) { heard = voice.size }

    private fun hear(into: ShortArray, offset: Int, size: Int) = synchronized(this) {
        for (i in 0 until size) into[offset + i] = if (heard < voice.size) voice[heard++] else 0
    }

    /** One recording: it delivers samples no faster than they would be spoken. */
    private class Microphone : ShadowAudioRecord.AudioRecordSource {
        private val started = System.nanoTime()
        private var delivered = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            delivered += sizeInShorts
            val wait = started + delivered * 1_000_000_000 / RATE - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000)
            hear(audioData, offsetInShorts, sizeInShorts)
            return sizeInShorts
        }
    }
}
