/*
 * Adapts runtime.downloadLocalModel into a (LocalModel) -> Unit callback, passing the model
 * through.
 */
package com.dortanex.android

import com.dortanex.core.LocalModel

internal class DownloadLocalModelAction(private val runtime: DortanexRuntime) : (LocalModel) -> Unit {
    override fun invoke(model: LocalModel) {
        runtime.downloadLocalModel(model)
    }
}
