/*
 * Appends each streamed string to the shared builder in arrival order, so the builder ends up
 * holding the whole answer.
 */
package com.dortanex.android

import kotlinx.coroutines.flow.FlowCollector

class AnswerCollector(private val answer: StringBuilder) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        answer.append(value)
    }
}
