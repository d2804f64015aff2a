/*
 * Adapts runtime.checkSearchAccount into a (SearchSettings) -> Unit callback, passing the settings
 * unchanged.
 */
package com.dortanex.android

import com.dortanex.core.SearchSettings

internal class CheckSearchAccountAction(private val runtime: DortanexRuntime) : (SearchSettings) -> Unit {
    override fun invoke(settings: SearchSettings) {
        runtime.checkSearchAccount(settings)
    }
}
