/*
 * Describes the states a model download moves through, each tagged with the model id except Idle.
 */
package com.dortanex.android.llm

/** Observable state of the on-device model download. */
sealed interface ModelDownloadState {
    data object Idle : ModelDownloadState
    data class Downloading(val modelId: String, val bytes: Long, val total: Long) : ModelDownloadState {
        /**
         * Example: 250 of 1000 bytes gives 25. A zero total gives 0 instead of dividing by zero.
         */
        val percent: Int get() = if (total > 0) ((bytes * 100) / total).toInt() else 0
    }
    data class Verifying(val modelId: String) : ModelDownloadState
    data class Failed(val modelId: String, val message: String) : ModelDownloadState
}
