package com.dortanex.android.speech

import android.util.Log
import com.dortanex.core.AudioFrame
import com.dortanex.core.TextToSpeech
import com.dortanex.core.TtsNotReadyException
import com.k2fsa.sherpa.onnx.GeneratedAudio
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * TTS local via sherpa-onnx (moteurs VITS).
 *
 * Sherpa génère la phrase d'un bloc, ensuite découpée en frames PCM de ~20 ms. Une phrase
 * accentuée est générée à vitesse réduite ([EMPHASIS_SPEED_FACTOR]) puis amplifiée ([EMPHASIS_GAIN]).
 */
class SherpaTextToSpeech(
    private val bundle: TtsBundle,
    private val numThreads: Int = SherpaSpeechToText.defaultThreadCount(),
) : TextToSpeech {

    private var tts: OfflineTts? = null
    private val mutex = Mutex()

    /** Vitesse de synthèse sherpa (1.0 = neutre, < 1 = traînant, > 1 = pressé). */
    @Volatile
    var speed: Float = 1.0f

    override val isReady: Boolean get() = tts != null

    override val sampleRate: Int
        get() = tts?.sampleRate() ?: 0

    override suspend fun load() {
        if (tts != null) return
        withContext(Dispatchers.Default) {
            mutex.withLock {
                // Checked again under the lock, because a concurrent load may have built the
                // engine while this one waited.
                if (tts != null) return@withContext

                val missing = bundle.missingFiles
                require(missing.isEmpty()) {
                    "Modèle ${bundle.backend.label} incomplet, fichiers manquants : ${missing.joinToString()}"
                }

                val vits =
                    OfflineTtsVitsModelConfig(
                        model = bundle.file(bundle.backend.modelFile).absolutePath,
                        tokens = bundle.file("tokens.txt").absolutePath,
                        dataDir = bundle.dataDir.absolutePath,
                    )

                val config =
                    OfflineTtsConfig(
                        model =
                            OfflineTtsModelConfig(
                                vits = vits,
                                numThreads = numThreads,
                            ),
                        maxNumSentences = 1,
                    )

                tts = OfflineTts(config = config)
                Log.i(TAG, "${bundle.backend.label} chargé, threads=$numThreads, $sampleRate Hz")
            }
        }
    }

    override fun synthesize(phrase: String): Flow<AudioFrame> = synthesize(phrase, accentue = false)

    override fun synthesize(
        phrase: String,
        accentue: Boolean,
    ): Flow<AudioFrame> =
        flow {
            // Readiness is checked when the flow is collected, not when synthesize is called, so
            // collecting before load or after release throws.
            if (tts == null) throw TtsNotReadyException("Le modèle TTS n'est pas chargé")

            val text = phrase.trim()
            // A blank phrase yields an empty flow without taking the mutex or touching the engine.
            if (text.isEmpty()) return@flow

            // Accentuation : vitesse réduite, même hauteur.
            val genSpeed = if (accentue) speed * EMPHASIS_SPEED_FACTOR else speed
            val audio: GeneratedAudio =
                mutex.withLock {
                    // Read under the lock: release() may have freed the engine meanwhile.
                    val engine = tts ?: throw TtsNotReadyException("Le modèle TTS n'est pas chargé")
                    withContext(Dispatchers.Default) {
                        // speakerID = 0
                        engine.generate(text = text, sid = 0, speed = genSpeed)
                    }
                }
            // Gain d'accentuation appliqué aux échantillons.
            val gain = if (accentue) EMPHASIS_GAIN else 1.0f
            val samples = audio.samples
            val rate = audio.sampleRate

            // Découpage en frames PCM de ~20 ms.
            val framesPerSecond = 50
            // At 22050 Hz the step is 441 samples, which is 20 ms. The floor of 1 keeps the loop
            // advancing at rates below 50 Hz.
            val step = (rate / framesPerSecond).coerceAtLeast(1)
            var offset = 0
            while (offset < samples.size) {
                // The last frame holds whatever remains and may be shorter than step.
                val end = (offset + step).coerceAtMost(samples.size)
                emit(toFrame(samples, offset, end, rate, gain))
                offset = end
            }
        }

    override fun release() {
        // Under the mutex, so the engine is never freed while a phrase is being generated.
        runBlocking {
            mutex.withLock {
                val handle = tts ?: return@withLock
                // The field is cleared before the native release, so isReady turns false first.
                // Errors from the native release are swallowed.
                tts = null
                runCatching { handle.release() }
            }
        }
    }

    /** Conversion de la tranche Float32 [-1, 1] en PCM int16, avec gain et écrêtage. */
    private fun toFrame(
        samples: FloatArray,
        from: Int,
        to: Int,
        sampleRate: Int,
        gain: Float = 1.0f,
    ): AudioFrame {
        val pcm = ShortArray(to - from)
        for (i in from until to) {
            // Gain is applied before clamping. At EMPHASIS_GAIN, 0.9 becomes 1.035 and is clipped
            // to 1.0, which is 32767, so the Short conversion never wraps.
            val v = (samples[i] * gain).coerceIn(-1f, 1f)
            pcm[i - from] = (v * MAX_AMPLITUDE).toInt().toShort()
        }
        return AudioFrame(samples = pcm, sampleRate = sampleRate, channels = 1)
    }

    companion object {
        private const val TAG = "SherpaTextToSpeech"
        private const val MAX_AMPLITUDE = 32767f

        /** Facteur de vitesse appliqué à sherpa pour une phrase accentuée (< 1 = plus lent). */
        const val EMPHASIS_SPEED_FACTOR = 0.85f

        /** Gain appliqué aux échantillons d'une phrase accentuée. */
        const val EMPHASIS_GAIN = 1.15f
    }
}
