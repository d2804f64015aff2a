/*
 * Draws the mic toggle with an optional status message beside it. It reads runtime.listening and
 * runtime.sttState, and passes clicks to runtime.toggleListening.
 */
package com.dortanex.android

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dortanex.android.ui.L
import com.dortanex.android.ui.MicIcon

/** The main screen's mic: starts and stops listening, green while it listens; says what keeps it from listening. */
@Composable
internal fun micButton(runtime: DortanexRuntime) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon carries no text, so this semantics label is what accessibility services
        // announce for the button.
        IconButton(onClick = { runtime.toggleListening() }, modifier = Modifier.semantics { contentDescription = L.s.mic }) {
            MicIcon(runtime.listening)
        }
        // Only Missing and Failure add text. Missing's file names are joined with the default ", "
        // separator, so a.onnx and b.txt fill the format as "a.onnx, b.txt". Any other state shows
        // the icon alone.
        when (val state = runtime.sttState) {
            is SttState.Missing -> Text(L.s.micMissingFmt.format(state.files.joinToString()), style = MaterialTheme.typography.bodySmall)
            is SttState.Failure -> Text(state.message, style = MaterialTheme.typography.bodySmall)
            else -> Unit
        }
    }
}
