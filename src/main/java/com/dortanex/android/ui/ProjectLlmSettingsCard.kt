/*
 * Renders a collapsible card for editing a project's LLM settings: a provider override, a model
 * name and which skills are allowed. Every edit builds a new ProjectLlmSettings with copy and
 * passes it to onChange. The card keeps only two local states, whether it is expanded and the
 * typed model draft. It therefore shows a change only after the caller passes the updated settings
 * back in.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortanex.android.settings.ProjectLlmSettings
import com.dortanex.core.LlmProviderType
import com.dortanex.core.SkillDefinition
import com.dortanex.core.label

@Composable
internal fun ProjectLlmSettingsCard(
    settings: ProjectLlmSettings,
    skills: List<SkillDefinition>,
    onChange: (ProjectLlmSettings) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Keyed on provider and model, so the draft resets to the stored model when either changes and
    // any unapplied typing is lost. For example, picking another provider sets model to null, so
    // the draft becomes "".
    var modelDraft by remember(settings.provider, settings.model) { mutableStateOf(settings.model.orEmpty()) }
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "⚙ Réglages IA du projet −" else "⚙ Réglages IA du projet +")
            }
            if (expanded) {
                Text("Provider LLM (clés API dans les Réglages généraux)", style = MaterialTheme.typography.labelLarge)
                // Clearing both fields drops the project override, so no provider is checked
                // below.
                OutlinedButton(onClick = { onChange(settings.copy(provider = null, model = null)) }) { Text("Utiliser le provider par défaut") }
                LlmProviderType.entries.forEach { type ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // These checkboxes behave like radio buttons. Checking one makes it the
                        // only provider, and unchecking the checked one clears it. Either way the
                        // model is cleared, because a model name belongs to the provider it was
                        // typed for.
                        Checkbox(checked = settings.provider == type, onCheckedChange = { checked ->
                            onChange(settings.copy(provider = if (checked) type else null, model = null))
                        })
                        Text(type.label)
                    }
                }
                // The model field appears only when an explicit provider is set.
                if (settings.provider != null) {
                    OutlinedTextField(
                        value = modelDraft,
                        onValueChange = { modelDraft = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Modèle du provider") },
                        placeholder = { Text("défaut de Gemma 4") },
                    )
                    // Typing changes only the local draft until this button is pressed. Blank or
                    // whitespace-only input is stored as null, for example "  " becomes null.
                    TextButton(onClick = { onChange(settings.copy(model = modelDraft.trim().ifEmpty { null })) }) { Text("Appliquer le modèle") }
                }
                Text("Skills autorisés dans ce projet", style = MaterialTheme.typography.labelLarge)
                Text("Un skill décoché n'est pas présenté au LLM et ses outils sont interdits dans ce projet.", style = MaterialTheme.typography.bodySmall)
                if (skills.isEmpty()) Text("Aucun skill dans _skills/index.md.", style = MaterialTheme.typography.bodySmall)
                skills.forEach { skill ->
                    val tools = skill.localTools + skill.mcpTools
                    // A skill shows as checked only if its id is not disabled and none of its
                    // tools are disabled. A skill with no tools depends on its id alone.
                    val skillEnabled = skill.id !in settings.disabledSkills &&
                        tools.all { it !in settings.disabledTools }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The two directions are asymmetric. Enabling removes the id and all of
                        // the skill's tools from the disabled sets, while disabling adds only the
                        // id. For example, with tools {a, b} and disabledTools {a}, the box shows
                        // unchecked, and checking it removes a.
                        Checkbox(checked = skillEnabled, onCheckedChange = { enabled ->
                            onChange(
                                settings.copy(
                                    disabledSkills = if (enabled) {
                                        settings.disabledSkills - skill.id
                                    } else {
                                        settings.disabledSkills + skill.id
                                    },
                                    disabledTools = if (enabled) {
                                        settings.disabledTools - tools
                                    } else {
                                        settings.disabledTools
                                    },
                                ),
                            )
                        })
                        Column {
                            // Underscores become spaces only in the displayed label. The stored id
                            // is unchanged.
                            Text(skill.id.replace('_', ' '))
                            Text(skill.summary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
