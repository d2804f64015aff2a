package com.dortanex.android

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collecteur trivial qui ne fait que concaténer les chunks streamés.
 */
class ConversationCollector(private val collected: StringBuilder) : FlowCollector<String> {
    /**
     * Chunks are appended in emission order, with no separator added.
     */
    override suspend fun emit(value: String) {
        collected.append(value)
    }
}
