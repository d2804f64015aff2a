/*
 * Runs a chat turn on an on-device model behind the LlmProvider interface, streaming generated
 * tokens out of a cold flow while it loops through tool calls. streamResponse builds one mutable
 * list of wire messages, and each generation serializes that whole list again, so any trimming
 * done on context overflow carries into every later round. runGeneration bridges the engine's
 * token callback into a flow and decodes the JSON result the engine returns when it finishes.
 * Tools come from a fixed list plus an optional registry snapshot, which is read again each time
 * the schemas are serialized.
 */
package com.dortanex.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * A null engine is accepted, so the provider can exist before the model is available. Streaming
 * then fails with an LlmException when the flow is collected, and cancelResponse does nothing.
 */
class LocalLlmProvider(
    private val config: LlmRuntimeConfig,
    private val engine: LocalLlmEngine?,
    private val tools: List<LlmTool> = emptyList(),
    private val options: LocalGenerationOptions = LocalGenerationOptions(),
    private val onStats: ((LocalTurnStats) -> Unit)? = null,
    private val toolRegistry: LlmToolRegistry? = null,
) : LlmProvider {

    /** Schémas des outils exposés au modèle (statiques + annuaire dynamique). */
    val toolsPayload: String
        get() = toolsJson(currentTools())

    override val type: LlmProviderType
        get() = LlmProviderType.LOCAL

    override suspend fun streamResponse(request: LlmRequest): Flow<String> = flow {
        val engine = engine ?: throw LlmException(
            "L'IA locale n'est pas prête : télécharge le modèle dans Réglages (environ 1 Go)."
        )
        val wireMessages = request.messages.toWireMessages().toMutableList()

        // Boucle d'appel d'outils, bornée à MAX_TOOL_ROUNDS tours.
        val userQuery = request.messages.lastOrNull { it.role == MessageRole.USER }?.content
        // The registry may return a text block for this turn; a null or blank block adds nothing.
        val dispatchBlock = toolRegistry?.beginTurn(userQuery)
        if (!dispatchBlock.isNullOrBlank()) {
            // Inséré juste après le dernier message système.
            val insertAt = wireMessages.indexOfLast { it.role == "system" } + 1
            wireMessages.add(insertAt.coerceAtLeast(0), WireMessage(role = "system", content = dispatchBlock))
        }
        // Every round reads toolsPayload again, so a registry whose snapshot changes between
        // rounds changes the schemas sent to the model.
        var result = generateFitting(engine, wireMessages, options, toolsPayload) { emit(it) }
        var rounds = 0
        // After MAX_TOOL_ROUNDS rounds the loop ends even if the last result still asks for tools;
        // those calls are not run and the flow simply completes.
        while (result.message?.toolCalls.orEmpty().isNotEmpty() && rounds < MAX_TOOL_ROUNDS) {
            rounds++
            val calls = result.message?.toolCalls.orEmpty()
            // The assistant turn is replayed with its calls before the tool results, each call
            // tagged with type "function" and a blank text sent as null; results are matched to
            // calls through toolCallId.
            wireMessages += WireMessage(
                role = "assistant",
                content = result.message?.content?.takeIf { it.isNotBlank() },
                toolCalls = calls.map { it.copy(type = "function") },
            )
            for (call in calls) {
                wireMessages += WireMessage(
                    role = "tool",
                    content = executeTool(call),
                    toolCallId = call.id,
                )
            }
            result = generateFitting(engine, wireMessages, options, toolsPayload) { emit(it) }
        }
    }

    override fun cancelResponse() {
        engine?.cancel()
    }

    /**
     * Génère avec le contexte borné : en débordement, le plus vieil échange
     * (jusqu'au prochain message utilisateur) est retiré et on réessaie. Si
     * rien ne peut plus être retiré, l'erreur remonte à l'appelant.
     */
    private suspend fun generateFitting(
        engine: LocalLlmEngine,
        wireMessages: MutableList<WireMessage>,
        sampling: LocalGenerationOptions,
        toolsJson: String,
        emit: suspend (String) -> Unit,
    ): LocalGenerationResult {
        while (true) {
            val messagesJson = LlmJson.instance.encodeToString(wireMessages)
            val result = runGeneration(engine, messagesJson, toolsJson, sampling, emit)
            if (result.ok) {
                onStats?.invoke(
                    LocalTurnStats(
                        promptTokens = result.promptTokens,
                        cachedTokens = result.cachedTokens,
                        outputTokens = result.outputTokens,
                        promptMs = result.promptMs.toLong(),
                        generationMs = result.generationMs.toLong(),
                    )
                )
                return result
            }
            // The retry on overflow works only because the list is changed in place. Any other
            // error, or an overflow with only one exchange left, ends the loop.
            val canRetrim = result.error == ERROR_CONTEXT_OVERFLOW && dropOldestExchange(wireMessages)
            if (!canRetrim) {
                // A CANCELLED result, as after cancelResponse, becomes a coroutine cancellation
                // rather than an LlmException.
                if (result.error == ERROR_CANCELLED) throw CancellationException("Génération locale interrompue")
                throw LlmException(describe(result.error))
            }
        }
    }

    /** Supprime le plus vieil échange après le system prompt ; faux s'il n'y en a qu'un. */
    private fun dropOldestExchange(messages: MutableList<WireMessage>): Boolean {
        // Example: for [system, user A, assistant, tool, user B, assistant, user C],
        // firstNonSystem is 1 and lastUser is 6. The first user message within indexes 2 to 5 is
        // at 4, so indexes 1 to 3 are removed, leaving [system, user B, assistant, user C]. The
        // last user message and everything after it are never removed.
        val firstNonSystem = messages.indexOfFirst { it.role != "system" }
        val lastUser = messages.indexOfLast { it.role == "user" }
        if (firstNonSystem < 0 || lastUser <= firstNonSystem) return false
        val nextUser = messages.subList(firstNonSystem + 1, lastUser)
            .indexOfFirst { it.role == "user" }
        val end = if (nextUser >= 0) firstNonSystem + 1 + nextUser else lastUser
        repeat(end - firstNonSystem) { messages.removeAt(firstNonSystem) }
        return true
    }

    private suspend fun runGeneration(
        engine: LocalLlmEngine,
        messagesJson: String,
        toolsJson: String,
        sampling: LocalGenerationOptions,
        emit: suspend (String) -> Unit,
    ): LocalGenerationResult {
        var rawJson = ""
        // The extra buffer(UNLIMITED) fuses into the callbackFlow channel, so trySend succeeds
        // while the channel is open and a slow collector does not hold back the engine callback.
        callbackFlow {
            val job = launch {
                try {
                    rawJson = engine.generate(messagesJson, toolsJson, sampling) { token ->
                        trySend(token).isSuccess
                    }
                    // Calling close() after generate returns ends collection. An exception from
                    // generate goes to close(t) and is rethrown from collect, so it leaves
                    // runGeneration instead of becoming a result.
                    close()
                } catch (t: Throwable) {
                    close(t)
                }
            }
            awaitClose {
                // This runs when the channel closes or the collector is cancelled, and the engine
                // is stopped only if generation is still running.
                if (!job.isCompleted) engine.cancel()
            }
        }.buffer(Channel.UNLIMITED).collect { token -> emit(token) }

        return try {
            // rawJson is read only after collection ends, once the launched job has set it. JSON
            // that fails to decode becomes a BAD_OUTPUT failure, which generateFitting reports as
            // a generic local error.
            LlmJson.instance.decodeFromString<LocalGenerationResult>(rawJson)
        } catch (t: Throwable) {
            LocalGenerationResult(ok = false, error = "BAD_OUTPUT")
        }
    }

    private suspend fun executeTool(call: WireToolCall): String {
        val name = call.function?.name.orEmpty()

        // Un outil statique garde son nom, comme dans la liste annoncée ; les autres noms vont à
        // l'annuaire dynamique, dont null veut dire qu'il ne connaît pas ce nom.
        val tool = tools.firstOrNull { it.spec.name == name }
            ?: return toolRegistry?.execute(name, call.function?.arguments.orEmpty().ifBlank { "{}" }) ?: "Outil inconnu : $name"
        return try {
            tool.execute(call.function?.arguments.orEmpty().ifBlank { "{}" })
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            "L'outil $name a échoué : ${e.message ?: "erreur inconnue"}"
        }
    }

    private fun describe(error: String): String = when {
        error == ERROR_CONTEXT_OVERFLOW ->
            "La demande est trop longue pour l'IA locale. Commence une nouvelle discussion."

        // Any code that begins with MODEL_LOAD gets this message, whatever follows the prefix.
        error.startsWith("MODEL_LOAD") ->
            "Le modèle local n'a pas pu être chargé (fichier abîmé ou mémoire insuffisante)."

        else -> "Erreur de l'IA locale : $error"
    }

    /**
     * Pré-chauffage : messages système et schémas d'outils, sérialisés
     * comme pour un vrai tour.
     */
    fun warmupPayload(systemMessages: List<ConversationMessage>): Pair<String, String> {
        // No registry dispatch block is added here, unlike in streamResponse.
        val messagesJson = LlmJson.instance.encodeToString(systemMessages.toWireMessages())
        return messagesJson to toolsPayload
    }

    private fun currentTools(): List<LlmTool> {
        val dynamic = toolRegistry?.snapshot().orEmpty()
        // Un outil statique de même nom l'emporte sur celui du catalogue.
        return (tools + dynamic).distinctBy { it.spec.name }
    }

    /**
     * With no tools, the payload is the literal empty JSON array.
     */
    private fun toolsJson(tools: List<LlmTool>): String = if (tools.isEmpty()) {
        "[]"
    } else {
        LlmJson.instance.encodeToString(tools.map { tool -> tool.toWire() })
    }

    companion object {
        const val ERROR_CANCELLED = "CANCELLED"
        const val ERROR_CONTEXT_OVERFLOW = "CONTEXT_OVERFLOW"
        /**
         * Caps the tool-execution rounds per turn, so a turn makes at most five successful
         * generations.
         */
        const val MAX_TOOL_ROUNDS = 4
    }
}
