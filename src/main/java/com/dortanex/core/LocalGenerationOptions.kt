/*
 * Groups the sampling settings for one local generation call, with defaults.
 */
package com.dortanex.core

data class LocalGenerationOptions(
    val maxTokens: Int = 200,
    val temperature: Double = 0.1,
    val topK: Int = 50,
    val topP: Double = 1.0,
    val repeatPenalty: Double = 1.1,
)
