/*
 * Adapts runtime.dismissProbe into a no-argument () -> Unit callback.
 */
package com.dortanex.android

internal class DismissProbeAction(private val runtime: DortanexRuntime) : () -> Unit {
    override fun invoke() {
        runtime.dismissProbe()
    }
}
