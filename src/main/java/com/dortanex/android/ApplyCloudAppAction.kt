/*
 * Adapts runtime.applyCloudApp into a (String) -> Unit callback, passing the name through.
 */
package com.dortanex.android

internal class ApplyCloudAppAction(private val runtime: DortanexRuntime) : (String) -> Unit {
    override fun invoke(cloudAppName: String) {
        runtime.applyCloudApp(cloudAppName)
    }
}
