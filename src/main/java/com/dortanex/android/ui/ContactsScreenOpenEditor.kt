/*
 * Callable that, when invoked, selects its captured contact, clears any earlier error and opens
 * the editor; all three writes go to Compose state shared with the screen.
 */
package com.dortanex.android.ui

import androidx.compose.runtime.MutableState
import com.dortanex.core.ContactRecord

/**
 * Ouvre l'éditeur sur un contact et efface l'erreur précédente.
 */
internal class ContactsScreenOpenEditor(
    private val contact: ContactRecord,
    private val selected: MutableState<ContactRecord?>,
    private val error: MutableState<String?>,
    private val editorOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selected.value = contact; error.value = null; editorOpen.value = true
    }
}
