package com.dortanex.android.ui

import androidx.compose.runtime.MutableState
import com.dortanex.core.ContactRecord
import kotlin.coroutines.cancellation.CancellationException

/**
 * Enregistre le brouillon du contact ; l'erreur éventuelle est reportée dans `error`.
 * État de chargement géré côté composable appelant.
 */
internal suspend fun saveContact(
    onSave: suspend (ContactRecord) -> ContactRecord,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    draft: MutableState<ContactRecord>,
) {
    // Clearing error first keeps an earlier failure's message from showing during a new save.
    saving.value = true; error.value = null
    try {
        onSave(draft.value)
    } catch (t: CancellationException) {
        // A cancelled save is no error: it ends, and the caller's scope cancels with it.
        throw t
    } catch (t: Exception) {
        error.value = t.message ?: "Enregistrement impossible."
    } finally {
        // Runs even when onSave throws, so saving is never left true.
        saving.value = false
    }
}
