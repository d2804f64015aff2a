package com.dortanex.android

import androidx.compose.runtime.Composer

import com.dortanex.core.DialogueState

class MainActivityKtLambda6(
    val name: String,
    val expanded: Boolean,
    val dialogueState: DialogueState,
    val enabled: Boolean,
    val onClick: () -> Unit,
    val onDismiss: () -> Unit,
    val onValueChange: (PersonalityPreset) -> Unit,
    val onNameChange: (String) -> Unit,
    val onSelect: (AppLanguage) -> Unit,
    val onBack: () -> Unit,
    val items: List<ModelInfo>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Repeats dialogueScreenContent with the captured values. Only composer and flags vary per
     * call, while changed, changed1 and defaults keep their captured values.
     */
    override fun invoke(composer: Composer?, flags: Int) {
        com.dortanex.android.dialogueScreenContent(name, expanded, dialogueState, enabled, onClick, onDismiss, onValueChange, onNameChange, onSelect, onBack, items, changed, changed1, defaults, composer, flags)
    }
}
