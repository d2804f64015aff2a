/*
 * Adapts runtime.cloudGoUp into a no-argument () -> Unit callback.
 */
package com.dortanex.android

internal class CloudGoUpAction(private val runtime: DortanexRuntime) : () -> Unit {
    override fun invoke() {
        runtime.cloudGoUp()
    }
}
