package com.dortanex.core

import kotlinx.serialization.json.Json

/**
 * The one Json shared by the providers, the tools and Ktor's content negotiation: chunks carry
 * keys that the wire types don't declare, defaults such as `stream = true` are sent, and a null
 * (no tools) is left out of the request.
 */
object LlmJson {
    val instance: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    }
}
