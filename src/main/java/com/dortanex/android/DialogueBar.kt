/*
 * Draws the dialogue's top bar: a button with the current personality's name that opens a dropdown
 * of the given entries, the dialogue state in lowercase, one button per interface language, and a
 * new-discussion button. Whether the menu is open and every choice made in the bar are held by the
 * caller. The bar reports them only through its callbacks.
 */
package com.dortanex.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dortanex.android.ui.L
import com.dortanex.android.ui.PersonalityAvatar
import com.dortanex.android.ui.PersonalityIcon
import com.dortanex.core.DialogueState
import com.dortanex.core.Personality

/** A personality offered in the bar's menu. */
data class PersonalityPreset(val personality: Personality)

/** One entry of the personality menu. */
data class ModelInfo(val preset: PersonalityPreset, val label: String)

/** The interface languages. */
enum class AppLanguage(val tag: String) { FR("fr"), EN("en") }

/**
 * The dialogue bar: the current personality ([name]) opening the menu of [items], the languages
 * and the new-discussion button ([onNewDiscussion]). Choosing is off while a turn runs ([enabled]).
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun dialogueScreenContent(
    name: String, expanded: Boolean, dialogueState: DialogueState, enabled: Boolean, onClick: () -> Unit,
    onDismiss: () -> Unit, onPersonalitySelect: (PersonalityPreset) -> Unit, onNameChange: (String) -> Unit,
    onLanguageSelect: (AppLanguage) -> Unit, onNewDiscussion: () -> Unit, items: List<ModelInfo>,
) {
    val barText = MaterialTheme.typography.labelLarge
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box {
            // Only this button follows enabled; the language and new-discussion buttons stay
            // clickable while a turn runs.
            TextButton(onClick = onClick, enabled = enabled) { PersonalityIcon(); Text(name, style = barText) }
            // The menu's visibility is entirely the caller's expanded. Dismissing only calls
            // onDismiss, and picking an entry calls onPersonalitySelect without closing the menu
            // here.
            DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
                items.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.label) },
                        leadingIcon = { PersonalityAvatar(item.preset.personality, selected = item.preset.personality.firstName == name) },
                        onClick = { onPersonalitySelect(item.preset) },
                    )
                }
            }
        }
        // weight(1f) gives the state text the remaining width, pushing the language and
        // new-discussion buttons to the right end. For example, THINKING shows as "thinking".
        Text(dialogueState.name.lowercase(), style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
        AppLanguage.entries.forEach { language ->
            TextButton(onClick = { onLanguageSelect(language) }, modifier = Modifier.width(48.dp)) {
                // A language shows in bold when L.language equals its tag, for example "fr"; a tap
                // only calls onLanguageSelect.
                Text(language.tag, style = barText, fontWeight = if (L.language == language.tag) FontWeight.Bold else null)
            }
        }
        // NewDiscussionContent gets the bar's labelLarge style so the button's label matches the
        // other bar texts.
        val newDiscussion = NewDiscussionContent(barText)
        TextButton(onClick = onNewDiscussion) { with(newDiscussion) { invoke() } }
    }
}
