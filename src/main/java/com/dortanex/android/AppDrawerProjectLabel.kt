/*
 * Wraps a project's name as a RowScope composable lambda, so callers can pass `content` straight
 * into a row slot such as a drawer item label. The text fills the row width, stays on one line and
 * ends with an ellipsis when too long.
 */
package com.dortanex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.dortanex.core.StoredProject

/**
 * Both values are read-only and captured by `content`, so a change of selection needs a new
 * instance for the label to update.
 */
internal class AppDrawerProjectLabel(
    private val selected: Boolean,
    private val project: StoredProject,
) {
    // The selected project gets a leading bullet and a heavier font weight.
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = if (selected) "\u2022 " + project.name else project.name,
            modifier = Modifier.fillMaxWidth(),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
