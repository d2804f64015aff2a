/*
 * Holds every argument of dialogueScreenContent so the bar can be drawn later by calling invoke()
 * from composable code. The three trailing integers are kept but not passed on.
 */
package com.dortanex.android

import androidx.compose.runtime.Composable

import com.dortanex.core.DialogueState

internal class DialogueScreenContentCall(
    val name: String,
    val expanded: Boolean,
    val dialogueState: DialogueState,
    val enabled: Boolean,
    val onClick: () -> Unit,
    val onDismiss: () -> Unit,
    val onPersonalitySelect: (PersonalityPreset) -> Unit,
    val onNameChange: (String) -> Unit,
    val onLanguageSelect: (AppLanguage) -> Unit,
    val onNewDiscussion: () -> Unit,
    val items: List<ModelInfo>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) {
    /**
     * Repeats dialogueScreenContent with the captured values; changed, changed1 and defaults are
     * captured but Compose passes its own.
     */
    @Composable
    fun invoke() {
        // The captured values are passed in the order dialogueScreenContent declares them.
        dialogueScreenContent(name, expanded, dialogueState, enabled, onClick, onDismiss, onPersonalitySelect, onNameChange, onLanguageSelect, onNewDiscussion, items)
    }
}
