/*
 * Wraps a sherpa-onnx offline recognizer built from a model bundle, turning arrays of audio
 * samples into a text Transcription. load() builds the recognizer on the Default dispatcher,
 * choosing the model file layout from the bundle's backend. transcribe() then decodes each call on
 * a fresh stream, and release() frees the recognizer, after which load() can build it again. The
 * recognizer field is the only shared state, and every write to it, plus each decode, happens
 * under one Mutex.
 */
package com.dortanex.android.speech

import android.util.Log
import com.dortanex.core.SpeechToText
import com.dortanex.core.SttNotReadyException
import com.dortanex.core.Transcription
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineQwen3AsrModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Implémentation Android de la couche STT via sherpa-onnx (offline).
 *
 * Une seule [OfflineRecognizer] partagée ; un Mutex interne garantit que
 * load()/transcribe() ne se chevauchent pas.
 */
class SherpaSpeechToText(
    private val bundle: SttBundle,
    private val numThreads: Int = defaultThreadCount(),
) : SpeechToText {

    /**
     * Null until load() succeeds and again after release(); isReady() reports exactly this.
     */
    private var recognizer: OfflineRecognizer? = null
    private val mutex = Mutex()

    val backend: SttBackend get() = bundle.backend

    override fun isReady(): Boolean = recognizer != null

    override suspend fun load() {
        // This is a fast path without the lock; the check is repeated inside the lock, so two
        // concurrent load() calls build only one recognizer.
        if (recognizer != null) return
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                if (recognizer != null) return@withContext
                val missing = bundle.missingFiles
                // require throws IllegalArgumentException naming every missing file, so no
                // recognizer is built from an incomplete bundle.
                require(missing.isEmpty()) {
                    "Modèle ${bundle.backend.label} incomplet, fichiers manquants : ${missing.joinToString()}"
                }
                // Features are fixed at 16 kHz, and the feature dimension comes from the backend.
                val config = OfflineRecognizerConfig(
                    featConfig = FeatureConfig(sampleRate = 16000, featureDim = bundle.backend.featureDim),
                    modelConfig = modelConfig(),
                )
                recognizer = OfflineRecognizer(config = config)
                Log.i(TAG, "${bundle.backend.label} chargé, threads=$numThreads")
            }
        }
    }

    override suspend fun transcribe(samples: FloatArray, sampleRate: Int): Transcription {
        return withContext(Dispatchers.Default) {
            if (recognizer == null) throw SttNotReadyException("Le modèle STT n'est pas chargé")
            // Empty audio returns an empty text without locking or touching the recognizer.
            if (samples.isEmpty()) return@withContext Transcription(text = "")
            // The lock keeps a decode from overlapping load() and release(), which may have freed
            // the recognizer while this call waited; each call gets its own stream, released even
            // when decoding throws.
            mutex.withLock {
                val rec = recognizer ?: throw SttNotReadyException("Le modèle STT n'est pas chargé")
                val stream = rec.createStream()
                try {
                    stream.acceptWaveform(samples, sampleRate)
                    val start = System.currentTimeMillis()
                    rec.decode(stream)
                    val elapsedMs = System.currentTimeMillis() - start
                    val result = rec.getResult(stream)
                    // coerceAtLeast(1) avoids dividing by zero. For example, 32000 samples at
                    // 16000 Hz give 2 s, and a 500 ms decode then gives a real-time factor of
                    // 0.25.
                    val audioDurationSec = samples.size.toFloat() / sampleRate.coerceAtLeast(1)
                    val rtf = if (audioDurationSec > 0f) (elapsedMs / 1000f) / audioDurationSec else 0f
                    Transcription(
                        text = result.text.trim(),
                        language = result.lang.takeUnless { it.isNullOrBlank() },
                        decodingMs = elapsedMs,
                        realTimeFactor = rtf,
                    )
                } finally {
                    stream.release()
                }
            }
        }
    }

    // Under the mutex, so the recognizer is never freed while a decode is using it.
    @Synchronized
    override fun release() {
        // runBlocking lets this non-suspending method wait for any load or decode that currently
        // holds the mutex.
        runBlocking {
            mutex.withLock {
                recognizer?.release()
                recognizer = null
            }
        }
    }

    /**
     * Maps each backend to its own file layout; Qwen3 ASR passes an empty tokens path, while the
     * CTC model reads tokens.txt.
     */
    private fun modelConfig(): OfflineModelConfig =
        when (bundle.backend) {
            SttBackend.QWEN3_ASR -> OfflineModelConfig(
                qwen3Asr = OfflineQwen3AsrModelConfig(
                    convFrontend = bundle.file("conv_frontend.onnx").absolutePath,
                    encoder = bundle.file("encoder.int8.onnx").absolutePath,
                    decoder = bundle.file("decoder.int8.onnx").absolutePath,
                    tokenizer = bundle.file("tokenizer").absolutePath,
                ),
                numThreads = numThreads,
                tokens = "",
            )
            SttBackend.FAST_CONFORMER_CTC -> OfflineModelConfig(
                nemoCtc = OfflineNemoEncDecCtcModelConfig(
                    model = bundle.file("model.int8.onnx").absolutePath,
                ),
                tokens = bundle.file("tokens.txt").absolutePath,
                numThreads = numThreads,
            )
        }

    companion object {
        private const val TAG = "SherpaSpeechToText"

        /**
         * Clamps the core count to between 1 and 4, so 8 cores give 4 threads.
         */
        fun defaultThreadCount(): Int = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
    }
}
