/*
 * Saves an edited draft, then closes it by clearing draftOpen and increments refresh.
 */
package com.dortanex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dortanex.core.EmailDraftRecord

internal suspend fun saveDraftAndClose(
    saveDraft: suspend (EmailDraftRecord) -> Unit,
    updated: EmailDraftRecord,
    draftOpen: MutableState<EmailDraftRecord?>,
    refresh: MutableIntState,
) {
    // A failing save skips both later steps, so the draft stays open.
    saveDraft(updated)
    draftOpen.value = null
    refresh.value++
}
