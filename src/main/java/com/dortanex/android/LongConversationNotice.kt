/*
 * Shows the runtime's reason why the conversation counts as long, buttons that update the project
 * from the conversation or start a new one, and the update's progress or result. Every value is
 * read from the runtime's state on each composition, and each button passes its work to a
 * reference object built on that runtime.
 */
package com.dortanex.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortanex.android.ui.L

/**
 * Under a long conversation ([ConversationVolume][com.dortanex.core.ConversationVolume]): why it
 * counts as long, the projet.md update from it (with its state) and a new discussion.
 */
@Composable
internal fun longConversationNotice(runtime: DortanexRuntime) {
    val reason = runtime.conversationVolumeReason()
    // A blank reason hides the whole notice, including a finished update's message that has not
    // been dismissed yet.
    if (reason.isBlank()) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Text(L.s.longChatFmt.format(reason), style = MaterialTheme.typography.bodySmall)
        Row {
            // Disabled while an update runs, so a second update cannot start on top of the first.
            TextButton(onClick = UpdateProjectFromConversationReference(runtime), enabled = runtime.projectUpdate != ProjectUpdateState.Running) {
                Text(L.s.updatingProject)
            }
            TextButton(onClick = NewConversationRef(runtime)) { Text(L.s.newConversation) }
        }
        // Running shows a progress line. Done shows its message, cut to four lines, with an OK
        // button that dismisses it. Null shows nothing.
        when (val update = runtime.projectUpdate) {
            ProjectUpdateState.Running -> Text(L.s.updatingProject, style = MaterialTheme.typography.bodySmall)
            is ProjectUpdateState.Done -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(update.message, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 4)
                TextButton(onClick = DismissProjectUpdateReference(runtime)) { Text(L.s.ok) }
            }
            null -> Unit
        }
    }
}
