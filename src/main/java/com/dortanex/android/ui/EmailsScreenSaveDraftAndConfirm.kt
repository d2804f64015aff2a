/*
 * Saves the draft, closes its editor, and puts the same updated record into confirmSend so the
 * send confirmation shows the saved version.
 */
package com.dortanex.android.ui

import androidx.compose.runtime.MutableState
import com.dortanex.core.EmailDraftRecord

internal suspend fun saveDraftAndConfirm(
    saveDraft: suspend (EmailDraftRecord) -> Unit,
    updated: EmailDraftRecord,
    draftOpen: MutableState<EmailDraftRecord?>,
    confirmSend: MutableState<EmailDraftRecord?>,
) {
    saveDraft(updated)
    draftOpen.value = null
    confirmSend.value = updated
}
