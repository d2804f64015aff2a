/*
 * Label of the text/preview toggle, which recomposes with the shared viewing state.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ProjectScreenViewToggleLabel(
    private val viewingText: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // While viewing text, the label offers preview; otherwise it offers edit.
        Text(if (viewingText.value) L.s.preview else L.s.edit)
    }
}
