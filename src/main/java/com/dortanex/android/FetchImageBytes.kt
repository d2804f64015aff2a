package com.dortanex.android

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

internal suspend fun DortanexRuntime.fetchImageBytes(url: String): Pair<ByteArray, String> {
    val response = client.get(url)
    // Non-2xx responses become exceptions whose message carries the status code, which the caller
    // displays.
    if (!response.status.isSuccess()) throw IllegalStateException("HTTP ${response.status.value}")
    // Falls back to JPEG when the server sends no usable content type.
    val mime = response.headers[HttpHeaders.ContentType]
        ?.substringBefore(';')?.trim().orEmpty().ifBlank { "image/jpeg" }
    return response.bodyAsBytes() to mime
}
