/*
 * Holds one decoded choice: its optional delta and finish_reason, null when absent.
 */
package com.dortanex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class OpenAiChoice(
    val delta: OpenAiDelta? = null,
    @SerialName("finish_reason") val finishReason: String? = null,
)
