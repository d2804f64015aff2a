package com.dortanex.android.speech

import android.util.Log
import com.dortanex.core.AudioCapture
import com.dortanex.core.DialogueEvent
import com.dortanex.core.SpeechToText
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Orchestration complète micro → VAD hors ligne → transcription → DialogueEvents.
 * Un segment = une prise de parole terminée ; les buffers restent en file dans un canal
 * tant qu'une transcription est en cours (pas de capture perdue).
 *
 * Pendant la synthèse, un seuil de pic plus élevé (barge-in) filtre l'écho-retour TTS.
 */
class DialogueVoicePipeline(
    private val capture: AudioCapture,
    private val detector: SherpaVoiceActivityDetector,
    private val speechToText: SpeechToText,
    private val isSpeaking: () -> Boolean = { false },
    private val onEvent: suspend (DialogueEvent) -> Unit,
) {
    private var job: Job? = null

    val isRunning: Boolean get() = job?.isActive == true

    fun start(scope: CoroutineScope) {
        if (isRunning) return
        detector.reset()
        // canal illimité : aucun buffer audio n'est perdu
        val frames = Channel<FloatArray>(capacity = Channel.UNLIMITED)
        job = scope.launch {
            // Collecte séparée de la détection : les buffers arrivent indépendamment
            // de la durée de VAD.push. A child of the job, so stop() ends the capture too.
            launch {
                try {
                    capture.frames().collect { frame ->
                        val samples = frame.samples.toFloats()
                        // Empty buffers are skipped so the detector never receives a zero-length
                        // array.
                        if (samples.isNotEmpty()) frames.send(samples)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that stop() is never reported as a Failure.
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Capture interrompue", e)
                    onEvent(DialogueEvent.Failure(e.message ?: "Capture audio échouée"))
                }
            }
            try {
                frames.consumeAsFlow().collect { samples ->
                    // VAD sur Dispatchers.Default : c'est du calcul réel
                    withContext(Dispatchers.Default) {
                        detector.push(samples)
                    }.forEach { segment -> handleSegment(segment) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // l'échec est signalé au dialogue plutôt que de laisser le job mourir en silence
                Log.e(TAG, "Pipeline STT interrompu", e)
                onEvent(DialogueEvent.Failure(e.message ?: "Pipeline STT interrompu"))
            } finally {
                frames.close()
            }
        }
    }

    fun stop() {
        job?.cancel()
        // Clearing the job lets a later start() launch again.
        job = null
        detector.reset()
    }

    private suspend fun handleSegment(segment: FloatArray) {
        val peak = peak(segment)
        // A segment peaking at 0.05 is transcribed when silent but dropped during synthesis, since
        // it sits below 0.08.
        val threshold = if (isSpeaking()) BARGE_IN_PEAK else MINIMUM_PEAK
        // chaque segment est journalisé, même rejeté
        Log.i(TAG, "Segment ${segment.size} échantillons, pic=${"%.4f".format(peak)} seuil=${"%.4f".format(threshold)}")
        // A peak equal to the threshold still passes.
        if (peak < threshold) return
        // The segment is already complete here, so start and stop are sent back to back.
        onEvent(DialogueEvent.SpeechStarted)
        onEvent(DialogueEvent.SpeechStopped)
        val transcription = try {
            // Segments are passed on as 16 kHz, the detector's sample rate.
            speechToText.transcribe(segment, DETECTOR_SAMPLE_RATE)
        } catch (e: Exception) {
            // un échec de transcription ne doit jamais tuer le dialogue
            Log.e(TAG, "Transcription échouée", e)
            onEvent(DialogueEvent.Failure(e.message ?: "Transcription échouée"))
            // Only this segment is dropped; collection goes on with the next buffers.
            return
        }
        Log.i(TAG, "« ${transcription.text} » lang=${transcription.language} durée=${transcription.decodingMs} ms RTF=${"%.3f".format(transcription.realTimeFactor)}")
        // A blank result sends no event, even though SpeechStarted and SpeechStopped were already
        // sent.
        if (transcription.text.isNotBlank()) {
            onEvent(DialogueEvent.TranscriptionFinal(transcription.text))
        }
    }

    // Maps 16-bit PCM onto [-1, 1): -32768 becomes -1.0 and 32767 becomes about 0.99997, the scale
    // that MINIMUM_PEAK and BARGE_IN_PEAK assume.
    private fun ShortArray.toFloats(): FloatArray = FloatArray(size) { this[it] / 32768f }

    // pic absolu du segment, 0 pour un segment vide
    private fun peak(samples: FloatArray): Float {
        var max = 0f
        for (sample in samples) {
            val value = abs(sample)
            if (value > max) max = value
        }
        return max
    }

    companion object {
        private const val TAG = "DialogueVoicePipeline"
        private const val DETECTOR_SAMPLE_RATE = 16000
        // pic minimal pour qu'un segment soit transcrit
        private const val MINIMUM_PEAK = 0.01f
        // pendant la synthèse, seul un son franc (barge-in volontaire) passe
        private const val BARGE_IN_PEAK = 0.08f
    }
}
