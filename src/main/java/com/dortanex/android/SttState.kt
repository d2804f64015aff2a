/*
 * Sealed STT backend states; Ready carries a label and a model byte count, Missing a list of file
 * strings.
 */
package com.dortanex.android

/** State of the STT backend. */
sealed interface SttState {
    data object Idle : SttState
    data object Loading : SttState
    data class Ready(val backendLabel: String, val modelBytes: Long) : SttState
    data class Missing(val files: List<String>) : SttState
    data class Failure(val message: String) : SttState
}
