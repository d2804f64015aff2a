/*
 * Takes each dialogue status from a flow and passes it to the speaker before committing it to the
 * runtime.
 */
package com.dortanex.android

import com.dortanex.core.DialogueStatus
import kotlinx.coroutines.flow.FlowCollector

internal class StatusFlowCollector(
    private val runtime: DortanexRuntime
) : FlowCollector<DialogueStatus> {
    override suspend fun emit(status: DialogueStatus) {
        runtime.speaker.onState(status)
        runtime.commitStatus(status)
    }
}
