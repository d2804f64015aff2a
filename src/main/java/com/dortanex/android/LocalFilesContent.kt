/*
 * Draws the local-files label for a bar: a folder icon, then the localized text in the given
 * style, kept on one unwrapped line. Because invoke extends RowScope, it can only be called inside
 * a row.
 */
package com.dortanex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.dortanex.android.ui.FolderIcon
import com.dortanex.android.ui.L

internal class LocalFilesContent(private val barText: TextStyle) {
    @Composable
    operator fun RowScope.invoke() {
        FolderIcon()
        // The leading space and the 2 dp start padding together set the gap after the icon.
        Text(" " + L.s.localFiles, modifier = Modifier.padding(start = 2.dp), softWrap = false, maxLines = 1, style = barText)
    }
}
