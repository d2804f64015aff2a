/*
 * Turns sentence fragments into audio frames on a channel. Each fragment's text is cleaned into
 * segments, each segment is synthesized with its emphasis flag and its frames are sent, then a
 * block of silence follows. The reading generation is checked before each fragment. The channel is
 * closed at the end so the consuming loop can finish.
 */
package com.dortanex.android

import com.dortanex.android.speech.SherpaTextToSpeech
import com.dortanex.core.AudioFrame
import com.dortanex.core.MarkdownTextCleaner
import com.dortanex.core.SentenceEndType
import com.dortanex.core.SentenceFragment
import kotlinx.coroutines.channels.Channel

internal class SpeakProducer(
    private val fragments: List<SentenceFragment>,
    private val generation: Int,
    private val runtime: DortanexRuntime,
    private val engine: SherpaTextToSpeech,
    private val items: Channel<AudioFrame>
) {
    suspend fun run() {
        fragments.forEach { fragment ->
            // A superseded reading skips what is left, so the channel still closes and the reader ends.
            if (generation != runtime.readingGeneration) return@forEach
            MarkdownTextCleaner.cleanWithSegments(fragment.text).forEach { segment ->
                engine.synthesize(segment.text, segment.emphasized)
                    .collect(AudioFrameCollector(items))
            }
            // Silence after each fragment, longer after a strong sentence end
            val pause = when (fragment.endType) {
                // Worked example: with pauseMs at 120, a strong end gives 400 ms, which at 22050
                // Hz is 22050 * 400 / 1000 = 8820 zero samples.
                SentenceEndType.STRONG -> 280 + runtime.personality.pauseMs
                SentenceEndType.SOFT -> 130
                SentenceEndType.CUT -> 80
            }
            // Silence is only sent when both values are positive, and the integer division
            // truncates any fractional sample.
            if (pause > 0 && engine.sampleRate > 0) items.send(
                AudioFrame(
                    ShortArray(engine.sampleRate * pause / 1000),
                    engine.sampleRate
                )
            )
        }
        items.close()
    }
}
