/*
 * Shows an error message as small body text with 10dp padding, coloured with the theme's
 * onErrorContainer, which Material pairs with an errorContainer surface.
 */
package com.dortanex.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

internal class CloudFilesErrorText(
    private val text: String
) {
    @Composable
    fun invoke() {
        Text(
            text = text,
            modifier = Modifier.padding(10.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
