package com.dortanex.android.ui

import com.dortanex.android.llm.LocalEngineState
import com.dortanex.android.llm.ModelDownloadState
import com.dortanex.core.LocalModel
import com.dortanex.core.LocalTurnStats

// IA locale embarquée -------------------------------------------------------
//
// Regroupe l'état du modèle (téléchargement), du moteur et les perfs de la
// dernière réponse, avec les actions de téléchargement, d'annulation et de
// suppression.
internal class LocalAiUi(
    val download: ModelDownloadState,
    val engine: LocalEngineState,
    val stats: LocalTurnStats?,
    val contextSize: Int,
    val supported: Boolean,
    val revision: Int,
    val isInstalled: (LocalModel) -> Boolean,
    val onDownload: (LocalModel) -> Unit,
    val onCancel: () -> Unit,
    val onDelete: (LocalModel) -> Unit
)
