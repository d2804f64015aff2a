/*
 * Shows the turn journal it is given, newest first, under a header with a back button, a remote
 * diagnostic switch and a clear button. The screen keeps no state of its own and only reports taps
 * through its callbacks. The switch and the list therefore change only when the caller passes new
 * values.
 */
package com.dortanex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortanex.android.ui.L
import com.dortanex.core.TurnRecord

/** The turn journal, newest first: each turn's provider, model, figures and question. */
@Composable
internal fun DiagnosticScreen(
    records: List<TurnRecord>,
    remoteEnabled: Boolean,
    onRemoteChange: (Boolean) -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L.s.openDiagnostic, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text(L.s.back) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L.s.remoteDiagnostic, modifier = Modifier.weight(1f))
            // The switch is controlled: a tap calls onRemoteChange, and the switch moves only once
            // the caller passes a new remoteEnabled.
            Switch(checked = remoteEnabled, onCheckedChange = onRemoteChange)
        }
        // Clearing is left to onClear, and the list empties only when the caller passes a new
        // records list.
        TextButton(onClick = onClear) { Text(L.s.delete) }
        HorizontalDivider()
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // asReversed is a reversed view over records rather than a copy, so the last turn
            // recorded shows at the top.
            items(records.asReversed()) { record ->
                Text("${record.provider} · ${record.model} · ${record.totalMs} ms · ${record.promptTokens} / ${record.outputTokens} tokens",
                    style = MaterialTheme.typography.labelMedium)
                // Under each turn's figures line (provider, model, total milliseconds, prompt and
                // output tokens) comes its question text.
                Text(record.question, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
