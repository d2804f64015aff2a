/*
 * Shows the editor's delete button, which launches deleteContact in the caller's scope and reads
 * the shared saving flag while it runs.
 */
package com.dortanex.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dortanex.core.ContactRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bouton confirmant la suppression du contact ; désactivé pendant l'opération.
 */
@Composable
internal fun ContactEditorDeleteButton(
    scope: CoroutineScope,
    onDelete: suspend (String) -> Unit,
    contact: ContactRecord,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    confirmDelete: MutableState<Boolean>,
) {
    // Disabled while saving is true, so repeated clicks cannot start overlapping deletions.
    TextButton(
        onClick = { scope.launch { deleteContact(onDelete, contact, saving, error, confirmDelete) } },
        enabled = !saving.value,
    ) {
        // Label follows the same flag as enabled.
        Text(if (saving.value) "Suppression…" else "Supprimer")
    }
}
