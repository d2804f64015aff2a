/*
 * Stores the trimmed check message on the runtime and clears accountChecking.
 */
package com.dortanex.android

suspend fun DortanexRuntime.applyAccountCheck(message: String) {
    accountCheckMessage = message.trim()
    accountChecking = false
}
