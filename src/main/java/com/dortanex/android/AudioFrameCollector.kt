/*
 * Forwards every frame emitted into it to a channel, so synthesized audio flows feed a channel
 * reader.
 */
package com.dortanex.android

import com.dortanex.core.AudioFrame
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class AudioFrameCollector(
    private val items: Channel<AudioFrame>
) : FlowCollector<AudioFrame> {
    override suspend fun emit(value: AudioFrame) = items.send(value)
}
