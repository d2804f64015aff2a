package com.dortanex.android.ui

import androidx.compose.runtime.Composable
import com.dortanex.android.ProjectUpdateState
import com.dortanex.android.settings.ProjectLlmSettings
import com.dortanex.core.ProjectAsset
import com.dortanex.core.ProjectImage
import com.dortanex.core.SkillDefinition
import com.dortanex.core.StoredConversation
import com.dortanex.core.StoredProject

/**
 * Calls the project screen body with its captured arguments and the given composer.
 */
class ProjectScreenCall(
    private val project: StoredProject,
    private val assets: List<ProjectAsset>,
    private val images: List<ProjectImage>,
    private val discussions: List<StoredConversation>,
    private val updateState: ProjectUpdateState?,
    private val reason: String,
    private val onUpdate: () -> Unit,
    private val onNewDiscussion: () -> Unit,
    private val contentSlot: @Composable () -> Unit,
    private val onOpenAsset: (ProjectAsset?) -> Unit,
    private val onDeleteAsset: (ProjectAsset) -> Unit,
    private val onOpenDiscussion: (StoredConversation) -> Unit,
    private val onRenameDiscussion: (StoredConversation) -> Unit,
    private val onStopReading: () -> Unit,
    private val reading: Boolean,
    private val onAssetDraftChange: (String) -> Unit,
    private val onDismissUpdate: () -> Unit,
    private val bodySlot: @Composable () -> Unit,
    private val settings: ProjectLlmSettings,
    private val skills: List<SkillDefinition>,
    private val onSettingsChange: (ProjectLlmSettings) -> Unit,
    private val onDismiss: () -> Unit,
    private val changedFlags: Int,
    private val changedFlags1: Int,
    private val defaultFlags: Int,
) {

    /**
     * Every argument keeps the value captured at construction, so new inputs need a new instance.
     */
    @Composable
    fun invoke() {
        // changedFlags, changedFlags1 and defaultFlags are captured but Compose passes its own.
        ProjectScreen(
            project = project,
            assets = assets,
            images = images,
            discussions = discussions,
            updateState = updateState,
            reason = reason,
            onUpdate = onUpdate,
            onNewDiscussion = onNewDiscussion,
            contentSlot = contentSlot,
            onOpenAsset = onOpenAsset,
            onDeleteAsset = onDeleteAsset,
            onOpenDiscussion = onOpenDiscussion,
            onRenameDiscussion = onRenameDiscussion,
            onStopReading = onStopReading,
            reading = reading,
            onAssetDraftChange = onAssetDraftChange,
            onDismissUpdate = onDismissUpdate,
            bodySlot = bodySlot,
            settings = settings,
            skills = skills,
            onSettingsChange = onSettingsChange,
            onDismiss = onDismiss,
        )
    }
}
