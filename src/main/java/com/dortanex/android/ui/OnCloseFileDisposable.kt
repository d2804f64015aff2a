package com.dortanex.android.ui

import androidx.compose.runtime.DisposableEffectResult

private class OnCloseFileDisposable(
    private val onCloseFile: () -> Unit
) : DisposableEffectResult {
    /**
     * Calls onCloseFile once the effect leaves composition or restarts.
     */
    override fun dispose() {
        onCloseFile()
    }
}
