package com.dortanex.core

/** Abstraction de lecture audio PCM. */
interface AudioPlayback {
    suspend fun play(frame: AudioFrame)
    /**
     * Because stop does not suspend, code outside a coroutine can call it.
     */
    fun stop()
}
