/*
 * Composable label for the mail-reading button: it shows "Lecture…" while busy holds true and
 * "Lire les mails" otherwise.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.EmailsScreenButtonLabel(busy: MutableState<Boolean>) {
    Text(
        text = if (busy.value) "Lecture…" else "Lire les mails",
    )
}
