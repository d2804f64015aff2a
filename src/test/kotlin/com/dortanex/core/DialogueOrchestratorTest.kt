/*
 * Runs one typed turn through DialogueOrchestrator, using a fake provider that records each
 * request and streams two chunks, and a knowledge source that returns one extract. A collector on
 * the state flow records each change of dialogue state. The test waits until a trace is reported,
 * then sends TtsFinished to end speech. It then checks the state sequence, the trimming of the
 * transcript, how the extract is placed before the question in the user message, and the trace
 * fields.
 */
package com.dortanex.core

import com.dortanex.core.notes.Extract
import com.dortanex.core.notes.KnowledgeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DialogueOrchestratorTest {

    @Test
    fun aTypedTurnStreamsTheAnswerAndReportsItsTrace() = runBlocking {
        val requests = mutableListOf<LlmRequest>()
        val provider = object : LlmProvider {
            override val type = LlmProviderType.OLLAMA
            override suspend fun streamResponse(request: LlmRequest): Flow<String> {
                requests += request
                return flowOf("Demain ", "à 9 h.")
            }
            override fun cancelResponse() = Unit
        }
        val notes = object : KnowledgeSource {
            override suspend fun retrieve(question: String): List<Extract> =
                listOf(Extract("Agenda", "notes/agenda.md", "p1", "2024-05-02", "RDV dentiste demain 9 h", 1.0))
        }
        // Each clock read returns the current value and adds 10 ms, so the timings are fixed and
        // firstTokenMs cannot go past totalMs.
        var now = 1_000L
        val traces = mutableListOf<TurnTrace>()
        val orchestrator = DialogueOrchestrator(
            scope = this,
            llmProvider = provider,
            systemPrompt = "SYS",
            knowledge = notes,
            onTrace = { traces += it },
            clock = { now.also { now += 10 } },
        )
        val states = mutableListOf<DialogueState>()
        // The Unconfined dispatcher runs the collector at once on each emission, and only changes
        // of state are kept, so repeated statuses with the same state add nothing.
        val watcher = launch(Dispatchers.Unconfined) {
            orchestrator.state.collect { if (states.lastOrNull() != it.state) states += it.state }
        }

        orchestrator.handle(DialogueEvent.TranscriptionFinal("  C'est quand le dentiste ?  "))
        // Yielding lets the orchestrator's coroutines in this runBlocking scope make progress; the
        // timeout stops the test from hanging if no trace is ever reported.
        withTimeout(5_000) { while (traces.isEmpty()) yield() }
        // The answer is fully streamed but the state is still SPEAKING until this event moves it
        // to LISTENING.
        orchestrator.handle(DialogueEvent.TtsFinished)
        watcher.cancel()

        assertEquals(listOf(DialogueState.IDLE, DialogueState.THINKING, DialogueState.SPEAKING, DialogueState.LISTENING), states)
        val status = orchestrator.state.value
        assertEquals("C'est quand le dentiste ?", status.transcript)
        assertEquals("Demain à 9 h.", status.response)
        // Once streaming ends, every character of the response counts as revealed.
        assertEquals(status.response.length, status.revealedCharacters)

        val sent = requests.single().messages
        assertEquals(ConversationMessage(MessageRole.SYSTEM, "SYS"), sent[0])
        // The user message carries the extract text first and the trimmed question last;
        // trace.extractsText must be exactly that prefix.
        assertTrue(sent[1].content.contains("RDV dentiste demain 9 h"))
        assertTrue(sent[1].content.endsWith("C'est quand le dentiste ?"))

        val trace = traces.single()
        assertEquals("C'est quand le dentiste ?", trace.question)
        assertEquals("SYS", trace.systemText)
        assertEquals(sent[1].content.removeSuffix(trace.question), trace.extractsText)
        assertEquals("Demain à 9 h.", trace.answer)
        // 13 is the character count of "Demain à 9 h.", the two streamed chunks joined.
        assertEquals(13, trace.answerChars)
        assertEquals(1, trace.extracts.size)
        assertTrue(trace.firstTokenMs in 0..trace.totalMs)
    }
}
