/*
 * Composable button that starts sendDraftAndReport for the pending draft in the caller's coroutine
 * scope and passes along the notice, confirmation, draft and refresh states. The caller supplies
 * the button content.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dortanex.core.EmailDraftRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun EmailsScreenSendButton(
    scope: CoroutineScope,
    sendDraft: suspend (String) -> String,
    pending: EmailDraftRecord,
    notice: MutableState<String?>,
    confirmSend: MutableState<EmailDraftRecord?>,
    draftOpen: MutableState<EmailDraftRecord?>,
    refresh: MutableIntState,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = {
            scope.launch {
                sendDraftAndReport(sendDraft, pending, notice, confirmSend, draftOpen, refresh)
            }
        },
        content = content,
    )
}
