/*
 * Closed set of events a voice dialogue can report, covering speech capture, partial and final
 * transcription, streamed LLM tokens, speech synthesis, spoken progress in characters, failure and
 * cancellation; being sealed lets a when over it be exhaustive.
 */
package com.dortanex.core

sealed interface DialogueEvent {
    data object UserInterrupted : DialogueEvent
    data object SpeechStarted : DialogueEvent
    data class TranscriptionPartial(val text: String) : DialogueEvent
    data object SpeechStopped : DialogueEvent
    data class TranscriptionFinal(val text: String) : DialogueEvent
    data object LlmStarted : DialogueEvent
    data class LlmToken(val text: String) : DialogueEvent
    data object LlmFinished : DialogueEvent
    data object TtsStarted : DialogueEvent
    data object TtsFinished : DialogueEvent
    data class SpeechProgress(val characters: Int) : DialogueEvent
    data class Failure(val message: String) : DialogueEvent
    data object Cancelled : DialogueEvent
}
