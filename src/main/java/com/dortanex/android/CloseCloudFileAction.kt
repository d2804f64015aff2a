/*
 * Adapts runtime.closeCloudFile into a no-argument () -> Unit callback.
 */
package com.dortanex.android

internal class CloseCloudFileAction(private val runtime: DortanexRuntime) : () -> Unit {
    override fun invoke() {
        runtime.closeCloudFile()
    }
}
