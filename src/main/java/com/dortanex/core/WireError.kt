/*
 * Serializable error payload whose message, type and code may each be absent.
 */
package com.dortanex.core

import kotlinx.serialization.Serializable

@Serializable
data class WireError(
    val message: String? = null,
    val type: String? = null,
    val code: String? = null
)
