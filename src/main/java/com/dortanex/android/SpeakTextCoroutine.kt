/*
 * Speaks a text for one reading generation. It loads the engine, splits the text into fragments,
 * launches a producer that fills an unbounded channel, and plays frames as they arrive. If a newer
 * generation appears, the producer is cancelled and playback stops. Cancellation is rethrown,
 * while other errors are only logged. The reading flag is cleared only if this reading still owns
 * the current generation.
 */
package com.dortanex.android

import android.util.Log
import com.dortanex.android.speech.SherpaTextToSpeech
import com.dortanex.core.AudioFrame
import com.dortanex.core.SentenceSplitter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class SpeakTextCoroutine(
    private val engine: SherpaTextToSpeech,
    private val text: String,
    private val generation: Int,
    private val runtime: DortanexRuntime
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            engine.load()
            val fragments = SentenceSplitter().run {
                push(text) + flush()
            }
            val items = Channel<AudioFrame>(Channel.UNLIMITED)
            val producer = scope.launch { SpeakProducer(fragments, generation, runtime, engine, items).run() }
            for (frame in items) {
                if (generation != runtime.readingGeneration) {
                    producer.cancel()
                    return
                }
                runtime.playback.play(frame)
            }
            // This point is reached once the producer has closed the channel, and join waits for
            // its coroutine to complete.
            producer.join()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            Log.e("DortanexRuntime", "Lecture du texte impossible", error)
        } finally {
            if (generation == runtime.readingGeneration) runtime.reading = false
        }
    }
}
