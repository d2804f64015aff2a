/*
 * Runs a voice conversation as a state machine. Each incoming DialogueEvent is re-broadcast on
 * events and then moves the DialogueStatus in state through listening, transcribing, thinking,
 * speaking, interrupted, error or cancelled. A final transcription appends the user turn to
 * ConversationContext and launches one response coroutine on the given scope. That coroutine
 * either takes a direct answer or retrieves knowledge extracts and streams LLM tokens, and it
 * feeds its output back through handle as LlmToken and LlmFinished events. The responseCommitted
 * flag is shared by the finish, interrupt and barge-in paths so an interrupted reply is not added
 * to the history twice, and per-turn timings and prompt parts go to onTrace.
 */
package com.dortanex.core

import com.dortanex.core.notes.Extract
import com.dortanex.core.notes.ExtractPrompt
import com.dortanex.core.notes.KnowledgeSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class DialogueOrchestrator(
    private val scope: CoroutineScope,
    private val llmProvider: LlmProvider? = null,
    private val settings: LlmSettings = LlmSettings(),
    systemPrompt: String = SystemPrompt.DEFAULT,
    historyMaxCharacters: Int = 20_000,
    historyMaxMessages: Int = Int.MAX_VALUE,
    private val projectMaxCharacters: Int = Int.MAX_VALUE,
    private val knowledge: KnowledgeSource? = null,
    private val onTrace: ((TurnTrace) -> Unit)? = null,
    // Optional hook that may answer the latest user utterance directly, before any
    // knowledge retrieval. Returns the reply, or null to fall through to the normal path.
    private val directAnswer: (suspend (String) -> String?)? = null,
    // Clock used for the reported latencies.
    internal val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Read by requestMessages on every request, so a change takes effect from the next turn
    // onward.
    var systemPrompt: String = systemPrompt
    private var projectMessage: ConversationMessage? = null
    private var projectName: String? = null
    // Every handler writes this through update, replacing the whole status value.
    private val _state = MutableStateFlow(DialogueStatus())
    val state: StateFlow<DialogueStatus> = _state.asStateFlow()

    // With no subscriber an emitted event is dropped; with slow subscribers emit suspends only
    // after 64 events are buffered.
    private val _events = MutableSharedFlow<DialogueEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<DialogueEvent> = _events.asSharedFlow()

    // Bounded by the two history limits passed to the constructor; how it trims is decided inside
    // ConversationContext.
    private val context = ConversationContext(historyMaxCharacters, historyMaxMessages)
    // Holds the single in-flight response coroutine; cancelResponse stops it before any new one is
    // launched.
    private var responseJob: Job? = null
    // Whether the in-flight response has already been committed to the history (prevents
    // double-adding on interrupt). Reset at the start of each new turn.
    private var responseCommitted = false

    // The event is emitted before the state changes, so event observers see it first. The response
    // coroutine also calls this for its own LlmStarted, token and finish events.
    suspend fun handle(event: DialogueEvent) {
        _events.emit(event)
        when (event) {
            DialogueEvent.SpeechStarted -> handleSpeechStarted()
            DialogueEvent.SpeechStopped -> handleSpeechStopped()
            is DialogueEvent.TranscriptionPartial -> handleTranscriptionPartial(event)
            is DialogueEvent.TranscriptionFinal -> handleTranscriptionFinal(event)
            DialogueEvent.LlmStarted -> handleLlmStarted()
            is DialogueEvent.LlmToken -> handleLlmToken(event)
            DialogueEvent.LlmFinished -> handleLlmFinished()
            DialogueEvent.TtsStarted -> handleTtsStarted()
            DialogueEvent.TtsFinished -> handleTtsFinished()
            is DialogueEvent.SpeechProgress -> handleSpeechProgress(event)
            DialogueEvent.UserInterrupted -> handleUserInterrupted()
            is DialogueEvent.Failure -> handleFailure(event)
            DialogueEvent.Cancelled -> handleCancelled()
        }
    }

    fun close() {
        cancelResponse()
    }

    // Returns to a blank IDLE-like status with an empty history and no running response.
    fun reset() {
        cancelResponse()
        context.clear()
        responseCommitted = false
        update { DialogueStatus() }
    }

    // Pre-fills the conversation with past exchanges (in order); the next turn's
    // reply builds on them.
    fun seedHistory(messages: List<ConversationMessage>) {
        // Cancelling first keeps an in-flight response from reaching LlmFinished and adding its
        // reply to the freshly seeded history.
        cancelResponse()
        context.clear()
        for (m in messages) context.add(m.role, m.content)
        responseCommitted = true // seeded turns are already committed; nothing to preserve
        update { DialogueStatus() }
    }

    private fun handleSpeechStarted() {
        val current = _state.value
        // User barge-in: commit the response streamed so far to the history, then
        // cancel whatever is still being generated.
        if (current.state == DialogueState.THINKING || current.state == DialogueState.SPEAKING) {
            preservePartialResponse(current)
            cancelResponse()
            update { it.copy(state = DialogueState.INTERRUPTED) }
        }
        // This always ends in LISTENING, so INTERRUPTED is only a momentary value that a
        // conflating StateFlow collector may never observe.
        update {
            it.copy(
                state = DialogueState.LISTENING,
                transcript = "",
                response = "",
                revealedCharacters = 0,
                errorMessage = null,
            )
        }
    }

    // A blank partial leaves the flag false, so nothing empty is stored and a later commit is
    // still possible.
    private fun preservePartialResponse(current: DialogueStatus) {
        if (responseCommitted) return
        val content = current.response.trim()
        if (content.isNotEmpty()) {
            context.add(MessageRole.ASSISTANT, content)
            responseCommitted = true
        }
    }

    private fun handleSpeechStopped() {
        // A SpeechStopped arriving in any other state, for example THINKING, leaves the status
        // unchanged.
        when (_state.value.state) {
            DialogueState.LISTENING, DialogueState.INTERRUPTED -> {
                update { it.copy(state = DialogueState.TRANSCRIBING) }
            }
            else -> Unit
        }
    }

    private fun handleTranscriptionPartial(event: DialogueEvent.TranscriptionPartial) {
        update { it.copy(transcript = event.text) }
    }

    private fun handleTranscriptionFinal(event: DialogueEvent.TranscriptionFinal) {
        val utterance = event.text.trim()
        // A blank final transcription changes nothing, so the status stays TRANSCRIBING.
        if (utterance.isEmpty()) return
        context.add(MessageRole.USER, utterance)
        responseCommitted = false
        update {
            it.copy(
                state = DialogueState.THINKING,
                transcript = utterance,
                response = "",
                revealedCharacters = 0,
                errorMessage = null,
            )
        }
        // startResponse finds the utterance as the last USER message in the context, which is the
        // one added just above.
        startResponse()
    }

    private fun handleLlmStarted() {
        update { it.copy(state = DialogueState.THINKING, errorMessage = null) }
    }

    private fun handleLlmToken(event: DialogueEvent.LlmToken) {
        // Tokens accumulate in the status; a direct answer arrives here as one single token.
        update { it.copy(response = it.response + event.text) }
    }

    private fun handleLlmFinished() {
        val content = _state.value.response.trim()
        // An empty reply adds no message, but the turn is still marked committed and moves to
        // SPEAKING.
        if (content.isNotEmpty()) {
            context.add(MessageRole.ASSISTANT, content)
        }
        responseCommitted = true
        update { it.copy(state = DialogueState.SPEAKING) }
    }

    private fun handleTtsStarted() {
        if (_state.value.state == DialogueState.SPEAKING) {
            update { it.copy(state = DialogueState.SPEAKING) }
        }
    }

    // Only a SPEAKING turn returns to LISTENING, and the whole response is marked as revealed.
    private fun handleTtsFinished() {
        if (_state.value.state == DialogueState.SPEAKING) {
            update {
                it.copy(
                    state = DialogueState.LISTENING,
                    revealedCharacters = it.response.length,
                )
            }
        }
    }

    private fun handleSpeechProgress(event: DialogueEvent.SpeechProgress) {
        // Clamped to the response length; for the response "Bonjour" (7 chars), 12 becomes 7 and
        // -3 becomes 0.
        update { it.copy(revealedCharacters = event.characters.coerceIn(0, it.response.length)) }
    }

    // Unlike barge-in, this keeps the transcript and response text on screen and goes straight to
    // LISTENING.
    private fun handleUserInterrupted() {
        // Interrupt stops the ongoing answer but keeps what was already streamed.
        preservePartialResponse(_state.value)
        cancelResponse()
        update { it.copy(state = DialogueState.LISTENING, errorMessage = null) }
    }

    private fun handleFailure(event: DialogueEvent.Failure) {
        cancelResponse()
        update { it.copy(state = DialogueState.ERROR, errorMessage = event.message) }
    }

    private fun handleCancelled() {
        cancelResponse()
        update { it.copy(state = DialogueState.CANCELLED) }
    }

    private fun startResponse() {
        val provider = llmProvider
        // Without a provider the turn fails synchronously and the state becomes ERROR, with no
        // coroutine started.
        if (provider == null) {
            handleFailure(DialogueEvent.Failure("Aucun fournisseur LLM configuré"))
            return
        }
        cancelResponse()
        responseJob = scope.launch {
            try {
                handle(DialogueEvent.LlmStarted)
                val startedAt = clock()
                // Reads the user text from the context snapshot, not from the transcription event.
                val userText = context.snapshot().lastOrNull { it.role == MessageRole.USER }?.content.orEmpty()
                // A direct answer bypasses retrieval and the LLM entirely.
                val direct = directAnswer?.invoke(userText)
                // The direct-answer trace has no extracts and reports the same elapsed time as
                // both first-token and total latency.
                if (direct != null) {
                    handle(DialogueEvent.LlmToken(direct))
                    handle(DialogueEvent.LlmFinished)
                    val elapsedMs = clock() - startedAt
                    onTrace?.invoke(
                        requestMessages(emptyList()).second.copy(
                            startedAt = startedAt,
                            firstTokenMs = elapsedMs,
                            totalMs = elapsedMs,
                            answer = direct,
                            answerChars = direct.length,
                        ),
                    )
                    return@launch
                }
                // Retrieve just-in-time extracts for this turn; degrade to "no notes" on failure.
                val extracts = try {
                    knowledge?.retrieve(userText).orEmpty()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    emptyList()
                }
                // Measured from startedAt, so this also includes the time spent in the
                // directAnswer hook.
                val prepMs = clock() - startedAt
                val (messages, trace) = requestMessages(extracts)
                // -1 means no non-blank token has arrived yet. For example, tokens " " at 100 ms
                // and "Hi" at 150 ms after start give firstTokenMs = 150.
                var firstTokenAt = -1L
                val response = StringBuilder()
                provider.streamResponse(LlmRequest(settings.model, messages, settings.temperature)).collect { token ->
                    if (firstTokenAt < 0 && token.isNotBlank()) firstTokenAt = clock()
                    response.append(token)
                    handle(DialogueEvent.LlmToken(token))
                }
                handle(DialogueEvent.LlmFinished)
                val total = clock()
                onTrace?.invoke(
                    trace.copy(
                        startedAt = startedAt,
                        extracts = extracts,
                        retrievalMs = prepMs,
                        firstTokenMs = if (firstTokenAt < 0) -1L else firstTokenAt - startedAt,
                        totalMs = total - startedAt,
                        answer = response.toString(),
                        answerChars = response.length,
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any other exception, from the provider or the hook, becomes a Failure event and
                // so sets the ERROR state with its message.
                handle(DialogueEvent.Failure(error.message ?: "Erreur LLM inconnue"))
            }
        }
    }

    private fun cancelResponse() {
        // Both are needed: cancelling the job stops collection, and the provider call stops its
        // own stream.
        responseJob?.cancel()
        llmProvider?.cancelResponse()
    }

    /** Injects the opened project's context as a system message (null name to clear),
     * limited to [projectMaxCharacters]. */
    fun setProjectContext(name: String?, markdown: String?) {
        projectName = name
        // A null markdown is treated as empty text, while a null name clears both the name and the
        // message.
        projectMessage = name?.let { ProjectContext.systemMessage(it, markdown.orEmpty(), projectMaxCharacters) }
    }

    /** Builds the LLM messages plus an annotated turn record, with the just-in-time
     * extracts injected inline in the latest user turn. */
    private fun requestMessages(extracts: List<Extract>): Pair<List<ConversationMessage>, TurnTrace> {
        // The system prompt always comes first, followed by the project message when one is set.
        val history = buildList {
            add(ConversationMessage(MessageRole.SYSTEM, systemPrompt))
            projectMessage?.let { add(it) }
        }
        // This is a local copy, so splicing the extracts into the last user turn leaves the stored
        // history holding the bare utterance.
        val turns = context.snapshot().toMutableList()
        val block = ExtractPrompt.block(projectName, extracts)
        val lastIndex = turns.indexOfLast { it.role == MessageRole.USER }
        val userText = if (lastIndex >= 0) turns[lastIndex].content else ""
        if (block.isNotEmpty() && lastIndex >= 0) {
            turns[lastIndex] = turns[lastIndex].copy(content = block + userText)
        }
        // History for the trace is everything before the last user turn; [U1, A1, U2] gives [U1,
        // A1], and with no user turn the whole list is used.
        val conversation = if (lastIndex >= 0) turns.subList(0, lastIndex) else turns
        // The timing and extract fields are placeholders that the caller fills in with copy once
        // the turn ends.
        val trace = TurnTrace(
            startedAt = 0,
            question = userText,
            systemText = systemPrompt,
            projectText = projectMessage?.content.orEmpty(),
            historyText = conversation.joinToString("\n") { it.content },
            extractsText = block,
            extracts = emptyList(),
            retrievalMs = 0,
            firstTokenMs = -1L,
            totalMs = 0,
        )
        // The final message order is system, then project, then every conversation turn including
        // the augmented last user message.
        return (history + turns) to trace
    }

    private inline fun update(transform: (DialogueStatus) -> DialogueStatus) {
        // Reads the current status, applies the transform and stores the result as the new
        // StateFlow value.
        _state.value = transform(_state.value)
    }
}
