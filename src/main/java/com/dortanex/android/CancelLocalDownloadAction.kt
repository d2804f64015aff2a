/*
 * Adapts runtime.cancelLocalDownload into a no-argument () -> Unit callback.
 */
package com.dortanex.android

internal class CancelLocalDownloadAction(private val runtime: DortanexRuntime) : () -> Unit {
    override fun invoke() {
        runtime.cancelLocalDownload()
    }
}
