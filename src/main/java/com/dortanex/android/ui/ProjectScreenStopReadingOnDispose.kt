/*
 * Stops reading aloud when the owning disposable effect is disposed.
 */
package com.dortanex.android.ui

import androidx.compose.runtime.DisposableEffectResult

class ProjectScreenStopReadingOnDispose(
    private val onStopReading: () -> Unit,
) : DisposableEffectResult {
    override fun dispose(): Unit = onStopReading()
}
