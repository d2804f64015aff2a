/*
 * Sets the runtime's web page URL to the given value unchanged.
 */
package com.dortanex.android

suspend fun DortanexRuntime.applyWebPageUrl(url: String) {
    webPageUrl = url
}
