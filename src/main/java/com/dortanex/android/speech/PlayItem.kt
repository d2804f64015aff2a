package com.dortanex.android.speech

import com.dortanex.core.AudioFrame

/** Unité jouée : une frame audio, ou la borne de fin d'une phrase. */
internal sealed interface PlayItem {
    data class Frame(val frame: AudioFrame) : PlayItem
    data class SentenceEnd(val sentence: String) : PlayItem
}
