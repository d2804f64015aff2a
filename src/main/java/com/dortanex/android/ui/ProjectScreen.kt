/*
 * Lays out the project screen as one vertically scrolling column and, separately, the form that
 * creates a new project file. Everything the screen shows arrives as arguments, and every change
 * goes out through a callback, with the caller's slots drawn in fixed places between the sections.
 * The screen itself keeps only two kinds of row state: whether a file row has been tapped, and a
 * rename draft for each discussion. Both are keyed by the file's path or the discussion's id, so
 * they stay with their row when the lists change. ProjectNewFileForm keeps its chosen kind, name
 * and content until a save resets them.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dortanex.android.ProjectUpdateState
import com.dortanex.android.settings.ProjectLlmSettings
import com.dortanex.core.ProjectAsset
import com.dortanex.core.ProjectImage
import com.dortanex.core.SkillDefinition
import com.dortanex.core.StoredConversation
import com.dortanex.core.StoredProject

/**
 * The project screen: the long-conversation notice ([reason]) with the projet.md update
 * ([onUpdate], [updateState]) and a new discussion, the project's own LLM settings with the
 * working folder's [skills], its files (a first tap chooses a row and hands its text to the
 * draft, [onAssetDraftChange]; a second opens it, [onOpenAsset]) with the chosen file's preview
 * ([contentSlot]), its saved [discussions] (opened back into the dialogue, [onOpenDiscussion], or
 * renamed, [onRenameDiscussion]) and its images, web pages and new-file form ([bodySlot]).
 * [onStopReading] and [reading] belong to the opened file's reading aloud.
 */
@Composable
internal fun ProjectScreen(
    project: StoredProject,
    assets: List<ProjectAsset>,
    images: List<ProjectImage>,
    discussions: List<StoredConversation>,
    updateState: ProjectUpdateState?,
    reason: String,
    onUpdate: () -> Unit,
    onNewDiscussion: () -> Unit,
    contentSlot: @Composable () -> Unit,
    onOpenAsset: (ProjectAsset?) -> Unit,
    onDeleteAsset: (ProjectAsset) -> Unit,
    onOpenDiscussion: (StoredConversation) -> Unit,
    onRenameDiscussion: (StoredConversation) -> Unit,
    onStopReading: () -> Unit,
    reading: Boolean,
    onAssetDraftChange: (String) -> Unit,
    onDismissUpdate: () -> Unit,
    bodySlot: @Composable () -> Unit,
    settings: ProjectLlmSettings,
    skills: List<SkillDefinition>,
    onSettingsChange: (ProjectLlmSettings) -> Unit,
    onDismiss: () -> Unit,
) {
    // The scroll covers the whole column, including contentSlot and bodySlot, so those slots are
    // drawn inside the same scroll rather than scrolling on their own.
    Column(Modifier.fillMaxSize().padding(8.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("${L.s.projectFiles} : ${project.name}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onDismiss) { Text(L.s.back) }
        }
        // The notice and its two buttons appear only for a non-blank reason. Update is disabled
        // while the state is Running, so a second update cannot be started from here while one is
        // in progress.
        if (reason.isNotBlank()) {
            ProjectScreenReasonText(reason).invoke()
            Row {
                TextButton(onClick = onUpdate, enabled = updateState != ProjectUpdateState.Running) { UpdateIcon(); Text(L.s.updatingProject) }
                TextButton(onClick = onNewDiscussion) { Text(L.s.newConversation) }
            }
        }
        // Running shows only the progress label, Done shows its message with an OK that hands
        // dismissal to the caller, and null shows nothing.
        when (updateState) {
            ProjectUpdateState.Running -> Text(L.s.updatingProject)
            is ProjectUpdateState.Done -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(updateState.message, Modifier.weight(1f))
                TextButton(onClick = onDismissUpdate) { Text(L.s.ok) }
            }
            null -> Unit
        }
        ProjectLlmSettingsCard(settings, skills, onSettingsChange)
        Text(L.s.files, style = MaterialTheme.typography.titleSmall)
        // An empty list shows the no-files text, and the forEach below then draws no rows.
        if (assets.isEmpty()) Text(L.s.noFiles)
        assets.forEach { asset ->
            key(asset.path) {
                // The flag starts false for each path. Because it sits under key(asset.path),
                // reordering or removing files does not move a selection onto another row.
                val selected = remember { mutableStateOf(false) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The handler receives the row's selection both as its current value and as
                    // the state holder, together with the callbacks that open this asset and pass
                    // its content to the draft.
                    val click = ProjectScreenAssetClick(selected.value, { onOpenAsset(asset) }, asset, this, { onAssetDraftChange(it.content) }, selected)
                    Text(asset.path, Modifier.weight(1f).clickable(onClick = click))
                    // Deletion goes straight to the caller, with no confirmation step on this
                    // screen.
                    IconButton(onClick = { onDeleteAsset(asset) }, Modifier.semantics { contentDescription = L.s.deleteFile }) { DeleteIcon() }
                }
            }
        }
        // The caller's preview of the chosen file is placed directly under the file list.
        contentSlot()
        Text(L.s.history, style = MaterialTheme.typography.titleSmall)
        if (discussions.isEmpty()) Text(L.s.noConversation)
        discussions.forEach { discussion ->
            key(discussion.id) {
                // Null means no rename is in progress. Any other value is the draft shown in the
                // text field, remembered per discussion id.
                var title by remember { mutableStateOf<String?>(null) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(discussion.title, Modifier.weight(1f))
                    IconButton(onClick = { onOpenDiscussion(discussion) }, Modifier.semantics { contentDescription = L.s.view }) { PreviewIcon() }
                    // Starting a rename seeds the draft with the current title.
                    IconButton(onClick = { title = discussion.title }, Modifier.semantics { contentDescription = L.s.rename }) { EditIcon() }
                }
                // The field and its confirm button exist only while a draft is set.
                title?.let { draft ->
                    OutlinedTextField(draft, { title = it }, Modifier.fillMaxWidth(), label = { Text(L.s.renameConversation) }, singleLine = true)
                    // The caller receives a copy of the discussion whose title is the trimmed
                    // draft. Setting the draft back to null then closes the field.
                    TextButton(onClick = { onRenameDiscussion(discussion.copy(title = draft.trim())); title = null }) { Text(L.s.rename) }
                }
            }
        }
        // Only the heading and the empty-images text are drawn here; the image rows themselves
        // come from bodySlot.
        Text(L.s.appImages, style = MaterialTheme.typography.titleSmall)
        if (images.isEmpty()) Text(L.s.noImages)
        bodySlot()
    }
}

/** The form that writes a new file of [kind] into the project's folder. */
@Composable
internal fun ProjectNewFileForm(project: String, onWrite: (String, String) -> Unit) {
    // A null kind hides the name and content fields, leaving only the row of kind buttons.
    var kind by remember { mutableStateOf<NewFileKind?>(null) }
    var name by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Draws one button per NewFileKind entry, in declaration order. Switching kinds keeps
        // whatever name and content were already typed.
        NewFileKind.entries.forEach { k -> TextButton(onClick = { kind = k }) { ProjectScreenNewFileLabel(k).invoke(this) } }
    }
    // Returning early from the composable draws nothing further until a kind has been chosen.
    val current = kind ?: return
    Text(L.s.newFileFmt.format(kindLabel(current)), style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(L.s.fileNameHint) }, singleLine = true)
    OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth(), label = { Text(L.s.content) })
    Text(L.s.savedInFmt.format(project), style = MaterialTheme.typography.bodySmall)
    // The path is documents/<project>/<trimmed name>.<extension>. For example, project Essai, name
    // " notes " and a kind whose extension is md give documents/Essai/notes.md. After writing, the
    // form resets and the fields disappear. The button stays disabled while the name is blank.
    Button(onClick = {
        onWrite("documents/$project/${name.trim()}.${current.extension}", content)
        kind = null; name = ""; content = ""
    }, enabled = name.isNotBlank()) { Text(L.s.save) }
}
