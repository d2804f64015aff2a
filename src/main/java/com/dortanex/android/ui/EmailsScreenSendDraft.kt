/*
 * Sends a draft by its messageUid and reports the outcome as a notice, then clears confirmSend and
 * draftOpen and increments refresh.
 */
package com.dortanex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dortanex.core.EmailDraftRecord

internal suspend fun sendDraftAndReport(
    sendDraft: suspend (String) -> String,
    pending: EmailDraftRecord,
    notice: MutableState<String?>,
    confirmSend: MutableState<EmailDraftRecord?>,
    draftOpen: MutableState<EmailDraftRecord?>,
    refresh: MutableIntState,
) {
    // On success the returned text becomes the notice. On failure the exception's message is used,
    // or "Envoi impossible." when that message is null.
    val message = runCatching { sendDraft(pending.messageUid) }.fold(
        onSuccess = { it },
        onFailure = { it.message ?: "Envoi impossible." },
    )
    notice.value = message
    confirmSend.value = null
    draftOpen.value = null
    refresh.value++
}
