/*
 * Shows the localized new-discussion label as one line of unwrapped text in the given bar style,
 * callable only within a RowScope.
 */
package com.dortanex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

import com.dortanex.android.ui.L

internal class NewDiscussionContent(private val barText: TextStyle) {
    @Composable
    operator fun RowScope.invoke() {
        Text(L.s.newDiscussion, softWrap = false, maxLines = 1, style = barText)
    }
}
