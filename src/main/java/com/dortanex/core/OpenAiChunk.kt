/*
 * Decoded payload of choices plus optional error; absent choices default to empty.
 */
package com.dortanex.core

import kotlinx.serialization.Serializable

@Serializable
internal data class OpenAiChunk(
    val choices: List<OpenAiChoice> = emptyList(),
    val error: WireError? = null,
)
