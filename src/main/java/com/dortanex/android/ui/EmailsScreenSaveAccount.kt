/*
 * Saves an account through the supplied saver, then closes the editor and increments refresh so
 * anything keyed on it reloads.
 */
package com.dortanex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dortanex.core.EmailAccountRecord

internal suspend fun saveAccountAndClose(
    saveAccount: suspend (EmailAccountRecord, String, String) -> Unit,
    account: EmailAccountRecord,
    password: String,
    token: String,
    editorOpen: MutableState<Boolean>,
    refresh: MutableIntState,
) {
    // If saveAccount throws, the editor stays open and refresh is not incremented.
    saveAccount(account, password, token)
    editorOpen.value = false
    refresh.value++
}
