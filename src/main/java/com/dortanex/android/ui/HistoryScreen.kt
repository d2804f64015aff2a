package com.dortanex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortanex.core.StoredConversation

/** The saved conversations, the most recent first: open one back into the dialogue, rename or delete it. */
@Composable
internal fun HistoryScreen(
    conversations: List<StoredConversation>,
    onOpen: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onNew: () -> Unit,
    onBack: () -> Unit,
) {
    var renaming by remember { mutableStateOf<StoredConversation?>(null) }
    var deleting by remember { mutableStateOf<StoredConversation?>(null) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L.s.history, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) { Text(L.s.back) }
        }
        Button(onClick = onNew) { Text(L.s.newConversation) }
        HorizontalDivider()
        if (conversations.isEmpty()) Text(L.s.noConversation)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(conversations, key = { it.id }) { conversation ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        conversation.title,
                        Modifier.weight(1f).clickable { onOpen(conversation.id) }.padding(vertical = 8.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    TextButton(onClick = { renaming = conversation }) { Text(L.s.rename) }
                    TextButton(onClick = { deleting = conversation }) { Text(L.s.delete) }
                }
            }
        }
    }
    renaming?.let { conversation ->
        var title by remember(conversation.id) { mutableStateOf(conversation.title) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(L.s.renameConversation) },
            text = { OutlinedTextField(title, { title = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    onRename(conversation.id, title)
                    renaming = null
                }) { Text(L.s.rename) }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(L.s.cancel) } },
        )
    }
    deleting?.let { conversation ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(L.s.deleteConversation) },
            text = { Text(L.s.deleteConversationConfirmFmt.format(conversation.title)) },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(conversation.id)
                    deleting = null
                }) { Text(L.s.delete) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(L.s.cancel) } },
        )
    }
}
