/*
 * Sealed probe states; completion carries either an answer with its elapsed milliseconds or a
 * failure message.
 */
package com.dortanex.android

/** State of the model probe. */
sealed interface ProbeState {
    data object Idle : ProbeState
    data object Running : ProbeState
    data class Success(val answer: String, val elapsedMillis: Long) : ProbeState
    data class Failure(val message: String) : ProbeState
}
