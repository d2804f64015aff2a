/*
 * Deletes a contact by uid via onDelete and reports failures in error; the finally block always
 * resets saving and closes the confirmation.
 */
package com.dortanex.android.ui

import androidx.compose.runtime.MutableState
import com.dortanex.core.ContactRecord
import kotlin.coroutines.cancellation.CancellationException

/**
 * Supprime le contact d'uid `uid` puis referme la confirmation. État géré côté composable.
 */
internal suspend fun deleteContact(
    onDelete: suspend (String) -> Unit,
    contact: ContactRecord,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    confirmDelete: MutableState<Boolean>,
) {
    saving.value = true; error.value = null
    // Cancellation is rethrown; other exceptions set error to their message, or to a fallback when
    // the message is null.
    try { onDelete(contact.uid) } catch (t: CancellationException) { throw t } catch (t: Exception) { error.value = t.message ?: "Suppression impossible." }
    finally { saving.value = false; confirmDelete.value = false }
}
