package com.dortanex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Message shown when the discussion has grown long, asking for a project update and a new discussion. */
class ProjectScreenReasonText(
    private val reason: String,
) {
    @Composable
    operator fun invoke() {
        // reason is inserted as given inside the parentheses. This message is a fixed French
        // string rather than an L.s entry like the other labels.
        Text(
            "Discussion longue ($reason). Fais une mise à jour du projet puis démarre une nouvelle discussion.",
            style =
                MaterialTheme.typography.bodySmall,
            modifier =
                Modifier.padding(10.dp),
        )
    }
}
