/*
 * Renders one lazy-list item by looking up the CloudFile at index and showing it as a CloudFileRow
 * whose click is routed by CloudFileClickAction.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dortanex.core.CloudFile

internal class CloudFileItemContent(
    private val files: List<CloudFile>,
    private val onOpenFolder: (String) -> Unit,
    private val onOpenFile: (String) -> Unit
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within files, or the list lookup throws.
        val file = files[index]
        // Keyed on the file and both callbacks, so recomposition reuses one handler until any of
        // the three changes.
        val onClick = remember(
            file,
            onOpenFolder,
            onOpenFile
        ) { CloudFileClickAction(file, onOpenFolder, onOpenFile) }
        CloudFileRow(file, onClick)
    }
}
