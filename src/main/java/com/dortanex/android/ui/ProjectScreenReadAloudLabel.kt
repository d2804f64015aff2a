/*
 * Button label for read-aloud that shows the stop text while reading is true and the read-aloud
 * text otherwise.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ProjectScreenReadAloudLabel(
    private val reading: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (reading) L.s.stopRead else L.s.readAloud)
    }
}
