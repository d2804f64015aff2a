/*
 * Stores each emitted model download state on the runtime, overwriting the previous one.
 */
package com.dortanex.android

import com.dortanex.android.llm.ModelDownloadState
import kotlinx.coroutines.flow.FlowCollector

internal class ModelDownloadStateCollector(
    private val runtime: DortanexRuntime,
) : FlowCollector<ModelDownloadState> {
    override suspend fun emit(value: ModelDownloadState) {
        runtime.modelDownload = value
    }
}
