/*
 * Shows the asset draft as Markdown, reading the shared draft state on each composition.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ProjectScreenAssetPreview(
    private val assetDraft: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Reading the value here makes each draft edit recompose this preview.
        MarkdownText(assetDraft.value, modifier = Modifier.padding(horizontal = 8.dp))
    }
}
