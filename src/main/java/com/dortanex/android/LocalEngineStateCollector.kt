/*
 * Mirrors each emitted local engine state into the runtime, then has the runtime resync its local
 * service.
 */
package com.dortanex.android

import com.dortanex.android.llm.LocalEngineState
import kotlinx.coroutines.flow.FlowCollector

internal class LocalEngineStateCollector(
    private val runtime: DortanexRuntime,
) : FlowCollector<LocalEngineState> {
    override suspend fun emit(value: LocalEngineState) {
        runtime.localEngineState = value
        runtime.syncLocalService()
    }
}
