/*
 * Lists the stages a local engine can be in, from unloaded through loading and warming to ready or
 * failed.
 */
package com.dortanex.android.llm

sealed interface LocalEngineState {
    data object Unloaded : LocalEngineState
    data object Loading : LocalEngineState
    data class Warming(val firstTime: Boolean) : LocalEngineState
    data class Ready(val info: String) : LocalEngineState
    data class Failed(val message: String) : LocalEngineState
}
