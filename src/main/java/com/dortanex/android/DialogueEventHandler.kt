/*
 * Forwards one dialogue event to the runtime's orchestrator, adding no logic of its own.
 */
package com.dortanex.android

import com.dortanex.core.DialogueEvent

internal class DialogueEventHandler(
    private val runtime: DortanexRuntime,
    private val event: DialogueEvent
) {
    suspend operator fun invoke() {
        runtime.orchestrator.handle(event)
    }
}
