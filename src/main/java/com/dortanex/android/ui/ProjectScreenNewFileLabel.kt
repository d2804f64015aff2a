/*
 * Button label for creating a file of the captured kind, prefixed with a plus sign.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ProjectScreenNewFileLabel(
    private val kind: NewFileKind,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("+ ${kindLabel(kind)}")
    }
}
