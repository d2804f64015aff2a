package com.dortanex.core

/** Thrown when the TTS engine is not ready. */
class TtsNotReadyException(message: String) : IllegalStateException(message)
