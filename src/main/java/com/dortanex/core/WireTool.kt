package com.dortanex.core

import kotlinx.serialization.Serializable

/**
 * One entry of a request's `tools` array.
 */
@Serializable
data class WireTool(
    val type: String = "function",
    val function: WireToolDefinition,
)
