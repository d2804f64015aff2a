/*
 * Builds one turn's diagnostic record from the trace and stats, with process PSS and available
 * device memory, both in MiB. The journal is updated on the Main dispatcher with the settings text
 * attached, then the record is uploaded only when remote diagnostic is enabled.
 */
package com.dortanex.android

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import com.dortanex.core.EstimatedTokenCounter
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.LocalTurnStats
import com.dortanex.core.TokenCounter
import com.dortanex.core.TurnRecords
import com.dortanex.core.TurnTrace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Construit la fiche du tour ([TurnRecords.build]), l'ajoute au journal sur le thread principal,
 * puis l'envoie si le diagnostic distant est actif.
 */
internal suspend fun runRecordTurn(
    isLocal: Boolean,
    runtime: DortanexRuntime,
    trace: TurnTrace,
    stats: List<LocalTurnStats>,
    tools: String,
    effective: LlmRuntimeConfig,
    project: String,
) {
    // Comptage exact par le moteur local seulement s'il répond ; sinon estimation.
    val tokenKnown = isLocal && runtime.localEngine.countTokens("a") >= 0
    // Any negative engine count falls back to the estimate, so every string still gets a count if
    // the engine fails partway through.
    val counter = TokenCounter { s ->
        val n = if (tokenKnown) runtime.localEngine.countTokens(s) else -1
        if (n >= 0) n else EstimatedTokenCounter.count(s)
    }
    val memoryInfo = ActivityManager.MemoryInfo()
    (runtime.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
    // Debug.getPss is in KiB, so dividing by 1024 gives MiB; availMem is in bytes, hence
    // 1_048_576.
    val record = TurnRecords.build(
        trace,
        stats,
        tools,
        counter,
        tokenKnown,
        effective.type.name,
        effective.model,
        project,
        (Debug.getPss() / 1024).toInt(),
        (memoryInfo.availMem / 1_048_576).toInt(),
    )
    withContext(Dispatchers.Main) {
        runtime.turnRecords = runtime.journal.add(record.copy(settingsText = runtime.diagnosticSettingsText()))
    }
    if (runtime.remoteDiagnosticEnabled) runtime.uploadDiagnostic(record)
}
