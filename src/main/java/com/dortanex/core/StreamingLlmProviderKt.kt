package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException

/** Streaming (token-by-token) timeouts. The socket timeout bounds the gap between tokens, and no
 *  whole-request timeout bounds the response, so a healthy long generation isn't cut mid-stream. */
const val DEFAULT_REQUEST_TIMEOUT_MILLIS = HttpTimeoutConfig.INFINITE_TIMEOUT_MS
const val DEFAULT_SOCKET_TIMEOUT_MILLIS = 300_000L

/**
 * Builds an OkHttp-backed [HttpClient] with the shared LLM client setup ([configureLlmClient]):
 * [LlmJson] content negotiation, explicit timeouts and `expectSuccess` off.
 *
 * [requestTimeoutMs] / [socketTimeoutMs] default to the streaming timeouts
 * ([DEFAULT_REQUEST_TIMEOUT_MILLIS]/[DEFAULT_SOCKET_TIMEOUT_MILLIS]).
 */
fun createLlmHttpClient(
    requestTimeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MILLIS,
    socketTimeoutMs: Long = DEFAULT_SOCKET_TIMEOUT_MILLIS,
): HttpClient = HttpClient(OkHttp) { configureLlmClient(requestTimeoutMs, socketTimeoutMs) }

/** The shared client setup of every LLM/provider HTTP client. */
fun HttpClientConfig<*>.configureLlmClient(
    requestTimeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MILLIS,
    socketTimeoutMs: Long = DEFAULT_SOCKET_TIMEOUT_MILLIS,
) {
    // Non-2xx responses come back as normal responses, so openStream can read the body and pass it
    // to decodeFailure.
    expectSuccess = false
    install(ContentNegotiation) { json(LlmJson.instance) }
    install(HttpTimeout) {
        // The connect timeout is fixed at 10 s whatever timeouts the caller passes.
        connectTimeoutMillis = 10_000
        requestTimeoutMillis = requestTimeoutMs
        socketTimeoutMillis = socketTimeoutMs
    }
}

/** Run [block] and yield its result, or `null` if it throws (e.g. on malformed JSON).
 *  Rethrows [CancellationException] so coroutine cancellation is never swallowed. */
fun <T> ignoringMalformedJson(block: () -> T): T? =
    try {
        block()
    } catch (e: CancellationException) {
        // Coroutine cancellation uses this exception type, so it is rethrown before the general
        // catch below can swallow it.
        throw e
    } catch (e: Exception) {
        // Only Exception subclasses become null; Errors still propagate.
        null
    }
