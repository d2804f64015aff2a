/*
 * A suspend callback that reads the app language from the runtime and passes it to
 * `L.setLanguage`. It ignores the scope argument.
 */
package com.dortanex.android

import com.dortanex.android.ui.L

import kotlinx.coroutines.CoroutineScope

internal class DortanexAppLanguageSync(
    private val runtime: DortanexRuntime,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        L.setLanguage(runtime.getAppLanguage())
    }
}
