package com.dortanex.core

import kotlinx.serialization.Serializable

/**
 * Function part of a tool call: the tool's name and its arguments.
 */
@Serializable
data class WireToolFunction(
    val name: String? = null,
    /** Raw, unparsed arguments string. */
    val arguments: String? = null,
)
