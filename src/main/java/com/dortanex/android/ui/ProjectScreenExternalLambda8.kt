package com.dortanex.android.ui

import androidx.compose.runtime.Composable
import com.dortanex.android.ProjectUpdateState
import com.dortanex.android.settings.ProjectLlmSettings
import com.dortanex.core.ProjectAsset
import com.dortanex.core.ProjectImage
import com.dortanex.core.StoredProject

/**
 * Calls the project screen body with its captured arguments and the given composer.
 */
class ProjectScreenExternalLambda8(
    private val project: StoredProject,
    private val assets: List<ProjectAsset>,
    private val files: List<ProjectImage>,
    private val discussions: List<*>,
    private val updateState: ProjectUpdateState?,
    private val reason: String,
    private val onUpdate: () -> Unit,
    private val onNewDiscussion: () -> Unit,
    private val contentSlot: @Composable () -> Unit,
    private val onSelectAsset: (ProjectAsset?) -> Unit,
    private val onDeleteAsset: (ProjectAsset) -> Unit,
    private val onOpenFile: Function1<*, *>,
    private val onEditFile: Function1<*, *>,
    private val onStopReading: () -> Unit,
    private val reading: Boolean,
    private val onAssetDraftChange: (String) -> Unit,
    private val onCloseDialog: () -> Unit,
    private val bodySlot: @Composable () -> Unit,
    private val settings: ProjectLlmSettings,
    private val messages: List<*>,
    private val onMessageChange: (ProjectLlmSettings) -> Unit,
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
        projectScreenLambda(
            project = project,
            assets = assets,
            files = files,
            discussions = discussions,
            updateState = updateState,
            reason = reason,
            onUpdate = onUpdate,
            onNewDiscussion = onNewDiscussion,
            contentSlot = contentSlot,
            onSelectAsset = onSelectAsset,
            onDeleteAsset = onDeleteAsset,
            onOpenFile = onOpenFile,
            onEditFile = onEditFile,
            onStopReading = onStopReading,
            reading = reading,
            onAssetDraftChange = onAssetDraftChange,
            onCloseDialog = onCloseDialog,
            bodySlot = bodySlot,
            settings = settings,
            messages = messages,
            onMessageChange = onMessageChange,
            onDismiss = onDismiss,
        )
    }
}
