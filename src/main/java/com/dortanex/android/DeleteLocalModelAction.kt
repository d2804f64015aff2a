/*
 * Adapts runtime.deleteLocalModel into a (LocalModel) -> Unit callback, passing the model through.
 */
package com.dortanex.android

import com.dortanex.core.LocalModel

internal class DeleteLocalModelAction(private val runtime: DortanexRuntime) : (LocalModel) -> Unit {
    override fun invoke(model: LocalModel) {
        runtime.deleteLocalModel(model)
    }
}
