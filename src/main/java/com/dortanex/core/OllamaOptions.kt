/*
 * Serializable holder for a single temperature setting, kept as a Double.
 */
package com.dortanex.core

import kotlinx.serialization.Serializable

@Serializable
data class OllamaOptions(
    val temperature: Double
)
