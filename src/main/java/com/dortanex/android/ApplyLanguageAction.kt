/*
 * Adapts runtime.applyLanguage into a (String) -> Unit callback, passing the tag through.
 */
package com.dortanex.android

internal class ApplyLanguageAction(private val runtime: DortanexRuntime) : (String) -> Unit {
    override fun invoke(languageTag: String) {
        runtime.applyLanguage(languageTag)
    }
}
