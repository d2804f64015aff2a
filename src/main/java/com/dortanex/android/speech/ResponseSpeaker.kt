package com.dortanex.android.speech

import android.os.SystemClock
import android.util.Log
import com.dortanex.core.AudioFrame
import com.dortanex.core.AudioPlayback
import com.dortanex.core.DialogueEvent
import com.dortanex.core.DialogueState
import com.dortanex.core.DialogueStatus
import com.dortanex.core.MarkdownTextCleaner
import com.dortanex.core.SentenceEndType
import com.dortanex.core.SentenceFragment
import com.dortanex.core.SentenceSplitter
import com.dortanex.core.TextToSpeech
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Traduit le texte de la réponse, au fil de son arrivée, en **lecture
 * progressive** : le texte est découpé en phrases ([SentenceSplitter]),
 * chaque phrase est synthétisée puis jouée dès qu'elle est prête, pendant que
 * la suivante se synthétise déjà.
 *
 * Les phrases passent par une file FIFO : la synthèse de la phrase n+1
 * démarre dès que les trames de la phrase n sont envoyées à la lecture, sans
 * attendre qu'elle se finisse. Après chaque phrase, une pause selon
 * [SentenceFragment.endType] est jouée, augmentée de [sentencePauseMs] sur
 * les fins de phrase fortes.
 *
 * L'affichage suit la lecture : des étapes [DialogueEvent.SpeechProgress]
 * signalent l'avancement phrase par phrase, au moment où chaque phrase a été
 * passée à la lecture — pas quand elle sort du splitter.
 *
 * Émet [DialogueEvent.TtsStarted] à la première phrase audible et
 * [DialogueEvent.TtsFinished] quand le LLM a fini et que toutes les phrases
 * sont lues/coupées.
 */
class ResponseSpeaker(
    private val scope: CoroutineScope,
    /** Backend actif, relu à chaque phrase. */
    private val tts: () -> TextToSpeech?,
    private val playback: AudioPlayback,
    private val onEvent: suspend (DialogueEvent) -> Unit,
    /** Pause supplémentaire après une fin de phrase forte (ms). */
    private val sentencePauseMs: () -> Int = { 0 },
) {
    private val splitter = SentenceSplitter()
    private val queue = Channel<SentenceFragment>(Channel.UNLIMITED)
    private val pending = AtomicInteger(0) // phrases acceptées mais pas encore lues/coupées

    private var consumed = 0
    private var speakJob: Job? = null
    private var flushJob: Job? = null
    private var lastPushAt = 0L
    private var llmDone = false
    private var startedEmitted = false
    private var finishedEmitted = false

    /** La réponse déjà traitée (push ou purge) — pour ne jamais rejouer deux fois. */
    private var lastResponse = ""

    /** État dialogue du dernier état poussé — pour ne détecter que la transition vers THINKING. */
    private var lastState = DialogueState.IDLE

    /** Longueur de la réponse dont les phrases sont **lues**, pour l'affichage phrase par phrase. */
    private var revealCursor = 0

    /** Vrai quand il ne reste rien en file : on peut passer à l'écoute. */
    fun isIdle(): Boolean = pending.get() == 0

    /** Reçoit l'état courant du dialogue. */
    fun onState(status: DialogueStatus) {
        // Nouveau tour à la transition réelle vers THINKING, ou quand la
        // réponse ne prolonge plus celle déjà traitée (elle a été remplacée).
        if ((status.state == DialogueState.THINKING && lastState != DialogueState.THINKING)
            || !status.response.startsWith(lastResponse)
        ) {
            resetTurn()
        }
        lastState = status.state

        // stop() clears lastResponse; it is set back afterwards so the next state prolongs this
        // text instead of replaying it.
        if (status.state == DialogueState.ERROR || status.state == DialogueState.CANCELLED) {
            stop()
            lastResponse = status.response
            return
        }

        // Le delta : nouvelle production reçue depuis le dernier ordre de synthèse
        val delta = status.response.substring(lastResponse.length)
        lastResponse = status.response
        if (delta.isNotEmpty()) {
            lastPushAt = SystemClock.elapsedRealtime()
            enqueue(splitter.push(delta))
            // Each delta cancels the previous flush, so text without final punctuation is flushed
            // only after FLUSH_MILLIS of silence.
            scheduleFlush() // le flush se programme **après** pour voir le temps écoulé
        }

        // SPEAKING means the LLM is done. The leftover text is flushed once; llmDone stops
        // repeated SPEAKING states from flushing again.
        if (status.state == DialogueState.SPEAKING && !llmDone) {
            llmDone = true
            enqueue(splitter.flush())
            maybeFinish()
        }
    }

    /** Coupe net la lecture et vide la file. */
    fun stop() {
        speakJob?.cancel()
        speakJob = null
        // Queued sentences are drained so a later job does not speak them. pending is then forced
        // to 0 to cover the sentence the cancelled producer was holding.
        while (queue.tryReceive().isSuccess) pending.decrementAndGet()
        splitter.reset()
        lastResponse = ""
        revealCursor = 0
        lastPushAt = 0L
        llmDone = false
        startedEmitted = false
        finishedEmitted = false
        pending.set(0)
        playback.stop()
    }

    // Nouveau tour : tout est coupé et remis à zéro
    private fun resetTurn() = stop()

    private fun enqueue(sentences: List<SentenceFragment>) {
        if (sentences.isEmpty()) return
        for (sentence in sentences) {
            // pending counts only the sentences the channel accepted.
            if (queue.trySend(sentence).isSuccess) pending.incrementAndGet()
        }
        ensureSpeaking()
    }

    // Un producteur synthétise les phrases dans `items` pendant que la boucle
    // joue les trames et avance l'affichage à chaque fin de phrase.
    private fun ensureSpeaking() {
        // Only one speaking job runs at a time; new sentences reach it through the shared queue.
        if (speakJob?.isActive == true) return
        speakJob = scope.launch {
            val items = Channel<PlayItem>(Channel.UNLIMITED)
            val producer = launch {
                // The queue is never closed, so this loop suspends waiting for more sentences, and
                // one job serves the turn until stop() cancels it.
                for (sentence in queue) {
                    val speech = tts()
                    val segments = if (speech != null) {
                        MarkdownTextCleaner.cleanWithSegments(sentence.text)
                    } else {
                        emptyList()
                    }
                    // With no backend, or nothing left after cleaning, the sentence still sends
                    // its SentenceEnd and decrements pending, so the display and the finish still
                    // move on.
                    if (speech != null && segments.isNotEmpty()) {
                        try {
                            if (!startedEmitted) {
                                startedEmitted = true
                                onEvent(DialogueEvent.TtsStarted)
                            }
                            speech.load()
                            for (segment in segments) {
                                speech.synthesize(segment.text, segment.emphasized).collect { frame ->
                                    items.send(PlayItem.Frame(frame))
                                }
                            }
                            // Pause de fin de phrase
                            pauseAfter(sentence, speech.sampleRate)?.let { items.send(PlayItem.Frame(it)) }
                        } catch (cancellation: CancellationException) {
                            // Cancellation is rethrown so stop() can end the producer; the generic
                            // catch below would otherwise swallow it.
                            throw cancellation
                        } catch (failure: Exception) {
                            // TTS en panne : journalisé, le tour continue
                            Log.e(TAG, "Synthèse impossible pour « ${sentence.text} »", failure)
                        }
                    }
                    // La fin de phrase suit ses trames : l'affichage avance
                    // quand la phrase a été passée à la lecture.
                    items.send(PlayItem.SentenceEnd(sentence.text))
                    // Pending drops once the sentence is handed to the player, not once it has
                    // been heard. isIdle can therefore be true while its last frames are still
                    // playing.
                    pending.decrementAndGet()
                    maybeFinish()
                }
            }
            for (item in items) {
                when (item) {
                    is PlayItem.Frame -> playback.play(item.frame)
                    is PlayItem.SentenceEnd -> advanceReveal(item.sentence)
                }
            }
            producer.join()
        }
    }

    /**
     * Le silence qui suit [sentence] : plus long sur une fin forte, plus court
     * sur une fin douce ou une coupure, augmenté de [sentencePauseMs] sur les
     * fins de phrase fortes. Rien (`null`) si la durée ou la fréquence
     * d'échantillonnage n'est pas positive.
     */
    private fun pauseAfter(sentence: SentenceFragment, sampleRate: Int): AudioFrame? {
        val endPause = when (sentence.endType) {
            SentenceEndType.STRONG -> STRONG_PAUSE_MS + sentencePauseMs()
            SentenceEndType.SOFT -> SOFT_PAUSE_MS
            SentenceEndType.CUT -> CUT_PAUSE_MS
        }
        if (endPause <= 0 || sampleRate <= 0) return null
        // The sample count is milliseconds × rate / 1000; for example, 280 ms at 22050 Hz gives
        // 6174 samples. Very short pauses at a low rate round down to 0, so at least one sample is
        // kept.
        val silenceSamples = (endPause * sampleRate / 1_000).coerceAtLeast(1)
        return AudioFrame(ShortArray(silenceSamples), sampleRate)
    }

    private suspend fun advanceReveal(sentence: String) {
        // If the sentence is not found after the cursor, the cursor still moves forward by its
        // length from where it was. For example, with the cursor at 0 and "Bonjour." found at 0,
        // the cursor becomes 8.
        val end = lastResponse.indexOf(sentence, revealCursor)
        revealCursor = (end.takeIf { it >= 0 } ?: revealCursor) + sentence.length
        onEvent(DialogueEvent.SpeechProgress(revealCursor))
    }

    private fun scheduleFlush() {
        flushJob?.cancel()
        flushJob = scope.launch {
            // Texte en attente sans fin de phrase : flush si aucun delta
            // n'est arrivé depuis FLUSH_MILLIS
            delay(FLUSH_MILLIS)
            // The elapsed check skips the flush if another delta arrived during the delay.
            if (splitter.hasPendingText &&
                SystemClock.elapsedRealtime() - lastPushAt >= FLUSH_MILLIS
            ) {
                enqueue(splitter.flush())
            }
            maybeFinish()
        }
    }

    private fun maybeFinish() {
        // Finish needs the LLM done and every accepted sentence handed off, and it is emitted only
        // once per turn.
        if (!llmDone || pending.get() != 0 || finishedEmitted) return
        finishedEmitted = true
        // onEvent suspends while callers do not, so the events are sent from a new coroutine.
        scope.launch {
            // Aucune phrase audible : TtsStarted est quand même émis avant TtsFinished.
            if (!startedEmitted) {
                startedEmitted = true
                onEvent(DialogueEvent.TtsStarted)
            }
            onEvent(DialogueEvent.TtsFinished)
        }
    }

    companion object {
        private const val TAG = "ResponseSpeaker"

        /** Délai de flush des phrases sans ponctuation en fin. */
        private const val FLUSH_MILLIS = 400L

        /** Silence après une fin de phrase forte, de base (ms). */
        private const val STRONG_PAUSE_MS = 280

        /** Silence après une fin douce (ms). */
        private const val SOFT_PAUSE_MS = 130

        /** Silence après une coupure (ms). */
        private const val CUT_PAUSE_MS = 80
    }
}
