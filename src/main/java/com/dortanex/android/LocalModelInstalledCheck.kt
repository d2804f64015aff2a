/*
 * Exposes runtime.isLocalModelInstalled as a (LocalModel) -> Boolean predicate, returning its
 * answer unchanged.
 */
package com.dortanex.android

import com.dortanex.core.LocalModel

internal class LocalModelInstalledCheck(private val runtime: DortanexRuntime) : (LocalModel) -> Boolean {
    override fun invoke(model: LocalModel): Boolean = runtime.isLocalModelInstalled(model)
}
