/*
 * Each function draws one label as a Text taken from L.s. The stop-reading label reuses the back
 * word, and the view-text label reuses the modify word.
 */
package com.dortanex.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The words of the project screen's buttons, from the app's labels. */
internal object ProjectStrings {
    @Composable
    fun stopReadingButtonLabel() = Text(L.s.back)

    @Composable
    fun discussButtonLabel() = Text(L.s.discuss)

    @Composable
    fun viewTextButtonLabel() = Text(L.s.modify)

    @Composable
    fun deleteButtonLabel() = Text(L.s.deleteFile)

    @Composable
    fun assetDraftPlaceholder() = Text(L.s.fileContent)

    @Composable
    fun writeButtonLabel() = Text(L.s.save)
}
