/*
 * Holds the outcome and timing counters of one local generation.
 */
package com.dortanex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case serial names map the serialized keys; every field has a default, so absent keys
 * decode as false, empty, null or zero.
 */
@Serializable
data class LocalGenerationResult(
    val ok: Boolean = false,
    val error: String = "",
    val message: WireMessage? = null,
    @SerialName("finish_reason") val finishReason: String = "",
    @SerialName("prompt_tokens") val promptTokens: Int = 0,
    @SerialName("cached_tokens") val cachedTokens: Int = 0,
    @SerialName("output_tokens") val outputTokens: Int = 0,
    @SerialName("prompt_ms") val promptMs: Double = 0.0,
    @SerialName("generation_ms") val generationMs: Double = 0.0,
)
