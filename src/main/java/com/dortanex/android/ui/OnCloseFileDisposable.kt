/*
 * Runs onCloseFile when the DisposableEffect returning this result is disposed or its keys change.
 */
package com.dortanex.android.ui

import androidx.compose.runtime.DisposableEffectResult

internal class OnCloseFileDisposable(
    private val onCloseFile: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onCloseFile()
    }
}
