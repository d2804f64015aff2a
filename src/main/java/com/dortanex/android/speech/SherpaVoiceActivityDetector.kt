package com.dortanex.android.speech

import android.util.Log
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.io.File

/**
 * Détecteur de parole **Silero VAD** (sherpa-onnx).
 *
 * [push] accepte n'importe quel pavé d'échantillons et les pousse par fenêtres de 512 à Silero,
 * émettant les énoncés complets au fil de l'eau ; [flush] émet l'énoncé encore ouvert.
 */
class SherpaVoiceActivityDetector(
    private val vadModel: File,
    private val sampleRate: Int = 16_000,
    /** Seuil de probabilité de parole Silero (0..1). */
    private val threshold: Float = 0.5f,
    /** Silence qui clôt un énoncé, en secondes. */
    private val minSilenceDuration: Float = 0.6f,
    private val minSpeechDuration: Float = 0.2f,
    private val maxSpeechDuration: Float = 30f,
    private val numThreads: Int = 1,
) {
    private var vad: Vad? = null
    private val window = FloatArray(WINDOW_SIZE) // fenêtre de trames courante
    private var filled = 0

    /** Vrai une fois le modèle chargé. */
    val isLoaded: Boolean get() = vad != null

    /** Charge le modèle (idempotent). */
    fun load() {
        if (vad != null) return
        // Throws IllegalArgumentException when the file is absent, and vad then stays null and
        // isLoaded false.
        require(vadModel.isFile) { "Modèle VAD introuvable : ${vadModel.absolutePath}" }
        val model =
            SileroVadModelConfig(
                vadModel.absolutePath, threshold, minSilenceDuration, minSpeechDuration, WINDOW_SIZE,
                maxSpeechDuration,
            )
        vad =
            Vad(
                config =
                    VadModelConfig(
                        sileroVadModelConfig = model,
                        sampleRate = sampleRate,
                        numThreads = numThreads,
                    ),
            )
        Log.i(TAG, "Silero VAD chargé (fenêtre=$WINDOW_SIZE, silence=${minSilenceDuration}s)")
    }

    /**
     * Pousse un pavé d'échantillons (Float32 mono) et retourne les énoncés **complets** détectés dans
     * ce pavé (souvent aucun, parfois un ou deux). Les reliquats sont conservés pour les appels
     * suivants.
     */
    fun push(samples: FloatArray): List<FloatArray> {
        // Before load or after release, incoming samples are dropped rather than buffered.
        val v = vad ?: return emptyList()
        val utterances = mutableListOf<FloatArray>()
        var pos = 0
        while (pos < samples.size) {
            // Samples carry over between calls. With filled at 300 and 1000 samples incoming, 212
            // complete the window, 512 fill another, and 276 stay in window.
            val take = minOf(WINDOW_SIZE - filled, samples.size - pos)
            System.arraycopy(samples, pos, window, filled, take)
            filled += take
            pos += take
            if (filled == WINDOW_SIZE) {
                // Silero always receives exactly WINDOW_SIZE samples per call.
                v.acceptWaveform(window)
                filled = 0
                drain(v, utterances)
            }
        }
        return utterances
    }

    /** Vide le détecteur et retourne l'éventuel énoncé encore ouvert. */
    fun flush(): FloatArray? {
        val v = vad ?: return null
        v.flush()
        val out = mutableListOf<FloatArray>()
        drain(v, out)
        // Every queued segment is drained, but only the first is returned.
        return out.firstOrNull()
    }

    fun reset() {
        // Discards the partial window along with the detector state.
        filled = 0
        vad?.reset()
    }

    fun release() {
        vad?.release()
        vad = null
        filled = 0
    }

    private fun drain(
        v: Vad,
        utterances: MutableList<FloatArray>,
    ) {
        while (!v.empty()) {
            val segment = v.front()
            // Empty segments are skipped but still popped, so the loop always advances.
            if (segment.samples.isNotEmpty()) utterances.add(segment.samples)
            v.pop()
        }
    }

    companion object {
        private const val TAG = "SherpaVoiceDetector"

        /** Taille de fenêtre Silero (32 ms à 16 kHz). */
        const val WINDOW_SIZE = 512
    }
}
