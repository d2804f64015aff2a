package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.ByteReadChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

abstract class StreamingLlmProvider(
    protected val config: LlmRuntimeConfig,
    protected val client: HttpClient,
) : LlmProvider {
    override val type: LlmProviderType get() = config.type

    private val activeJob = AtomicReference<Job?>(null)

    /** Resolve → open connection → parse. Subclasses supply only the two transport methods. */
    override suspend fun streamResponse(request: LlmRequest): Flow<String> = flow {
        val job = currentCoroutineContext().job
        // Each new collection replaces the registered job, so cancelResponse reaches only the most
        // recently started stream.
        activeJob.set(job)
        try {
            collectResponse(config.normalized(), request).collect { emit(it) }
        } finally {
            // compareAndSet clears the slot only if it still holds this job, so an older stream
            // finishing never drops the handle of a newer one.
            activeJob.compareAndSet(job, null)
        }
    }

    protected open suspend fun collectResponse(config: LlmRuntimeConfig, request: LlmRequest): Flow<String> = flow {
        val channel = openStream(config, request)
        readTokens(config, channel).collect { emit(it) }
    }

    override fun cancelResponse() {
        // getAndSet(null) takes the job atomically, so repeated calls cancel at most once and
        // later calls do nothing.
        activeJob.getAndSet(null)?.cancel()
    }

    /** Open the streaming connection for one completion. `expectSuccess` is off, so failures
     *  surface by status rather than as a Ktor exception —
     *  must throw [LlmException] itself (use [decodeFailure]). */
    protected abstract suspend fun openStream(config: LlmRuntimeConfig, request: LlmRequest): ByteReadChannel

    /** Parse the open byte channel into token deltas, honouring the provider's wire framing. */
    protected abstract suspend fun readTokens(config: LlmRuntimeConfig, channel: ByteReadChannel): Flow<String>

    /** Build an [LlmException] from a non-2xx status, surfacing the server's error message
     *  (`error.message`, a primitive `error`, or a top-level `message`) when the body carries one. */
    protected fun decodeFailure(status: HttpStatusCode, body: String): LlmException {
        // Non-JSON bodies, non-object roots and non-primitive fields fail here and fall back to
        // the raw body, cut to 500 chars, then the status description.
        val message: String = runCatching {
            val obj = LlmJson.instance.parseToJsonElement(body).jsonObject
            val error = obj["error"]
            when (error) {
                null -> obj["message"]?.jsonPrimitive?.contentOrNull
                is JsonObject -> error["message"]?.jsonPrimitive?.contentOrNull
                else -> error.jsonPrimitive.contentOrNull
            }
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: body.take(ERROR_BODY_LIMIT).takeIf { it.isNotBlank() }
            ?: status.description
        // Body {"error":"quota"} with status 429 yields "429 Too Many Requests — quota".
        return LlmException("$status — $message")
    }

    private companion object {
        /** Cap how much of a non-2xx upstream body is folded into an error message. */
        const val ERROR_BODY_LIMIT = 500
    }
}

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
