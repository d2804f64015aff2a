package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.statement.HttpResponse
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Fournisseur Ollama via l'API native `/api/chat` (NDJSON en streaming).
 *
 * Supporte le **tool calling** : les outils (intégrés et/ou dynamiques d'un
 * [LlmToolRegistry]) sont décrits au modèle, ses `tool_calls` sont exécutés
 * en boucle jusqu'à la réponse finale, déclenchés par l'IA elle-même.
 */
class OllamaProvider(
    config: LlmRuntimeConfig,
    client: HttpClient,
    private val tools: List<LlmTool> = emptyList(),
    private val toolRegistry: LlmToolRegistry? = null,
) : StreamingLlmProvider(config, client) {

    override suspend fun collectResponse(
        config: LlmRuntimeConfig,
        request: LlmRequest,
    ): Flow<String> = flow {
        // Boucle agentique SLM : l'IA demande un outil via tool_calls, le provider
        // l'exécute, renvoie le résultat au modèle, puis laisse l'IA formuler la
        // réponse finale à partir de ce résultat.
        val messages = request.messages
            .map { OllamaWireMessage(role = it.role.wireValue(), content = it.content) }
            .toMutableList()
        val lastUserPrompt = request.messages.lastOrNull { it.role == MessageRole.USER }?.content
        // beginTurn runs once per collectResponse call, before the first request. A blank result
        // adds no message.
        toolRegistry?.beginTurn(lastUserPrompt)?.takeIf { it.isNotBlank() }?.let { prompt ->
            val insertAt = messages.indexOfLast { it.role == "system" } + 1
            // If there is no system message, indexOfLast gives -1 and the prompt goes first.
            // Otherwise it goes right after the last system message.
            messages.add(insertAt.coerceAtLeast(0), OllamaWireMessage(role = "system", content = prompt))
        }
        val model = request.model.ifBlank { config.model }

        var round = 0
        while (true) {
            // Tools are rebuilt every round because the registry snapshot may change between
            // rounds. An empty list is sent as null.
            val body = OllamaChatRequest(
                model = model,
                messages = messages,
                options = OllamaOptions(temperature = request.temperature),
                tools = currentTools().map { it.toWire() }.takeIf { it.isNotEmpty() },
            )
            // Prepared, so the body streams in instead of being read whole first.
            val response = client.preparePost("${config.baseUrl}/api/chat") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }.body<HttpResponse>()
            if (!response.status.isSuccess()) throw decodeFailure(response.status, response.bodyAsText())
            val channel: ByteReadChannel = response.body()

            // Lecture du flux NDJSON : les jetons sont émis au fil de l'eau,
            // les tool_calls éventuels sont accumulés pour le tour suivant.
            val content = StringBuilder()
            val toolCalls = mutableListOf<OllamaToolCall>()
            while (true) {
                val line = channel.readUTF8Line() ?: break
                if (line.isBlank()) continue
                val chunk = try {
                    LlmJson.instance.decodeFromString<OllamaChatResponse>(line)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    null
                } ?: continue
                chunk.error?.let { throw LlmException(it) }
                chunk.message?.content
                    ?.takeIf { it.isNotEmpty() }
                    ?.let {
                        // Text is both streamed and kept, so it can be sent back with the
                        // tool_calls as the assistant turn.
                        content.append(it)
                        emit(it)
                    }
                chunk.message?.toolCalls?.let { toolCalls.addAll(it) }
                if (chunk.done) break
            }

            // The loop stops once the model asks for no tool or after MAX_TOOL_ROUNDS tool rounds.
            // With 4, that is at most 5 requests, and tool calls in the last answer are dropped.
            if (toolCalls.isEmpty() || round >= MAX_TOOL_ROUNDS) return@flow
            round++

            messages += OllamaWireMessage(
                role = "assistant",
                content = content.toString().takeIf { it.isNotBlank() },
                toolCalls = toolCalls,
            )
            toolCalls.forEach { call ->
                val name = call.function?.name.orEmpty()
                // Missing or blank arguments are passed to the tool as an empty JSON object.
                val arguments = call.function?.arguments?.toString()?.takeIf { it.isNotBlank() } ?: "{}"
                messages += OllamaWireMessage(
                    role = "tool",
                    content = executeTool(name, arguments),
                    toolName = name,
                )
            }
        }
    }

    /**
     * This path makes a single request, with no tool loop and no beginTurn prompt.
     */
    override suspend fun openStream(
        config: LlmRuntimeConfig,
        request: LlmRequest,
    ): ByteReadChannel {
        val body = OllamaChatRequest(
            model = request.model.ifBlank { config.model },
            messages = request.messages.map { OllamaWireMessage(it.role.wireValue(), it.content) },
            options = OllamaOptions(temperature = request.temperature),
            tools = currentTools().map { it.toWire() }.takeIf { it.isNotEmpty() },
        )
        val response = client.preparePost("${config.baseUrl}/api/chat") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body<HttpResponse>()
        if (!response.status.isSuccess()) throw decodeFailure(response.status, response.bodyAsText())
        return response.body()
    }

    override suspend fun readTokens(
        config: LlmRuntimeConfig,
        channel: ByteReadChannel,
    ): Flow<String> = flow {
        while (true) {
            val line = channel.readUTF8Line() ?: break
            if (line.isBlank()) continue
            val chunk = try {
                LlmJson.instance.decodeFromString<OllamaChatResponse>(line)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                null
            } ?: continue
            chunk.error?.let { throw LlmException(it) }
            // Here the loop ends on the done chunk before its content is emitted.
            if (chunk.done) break
            chunk.message?.content?.takeIf { it.isNotEmpty() }?.let { emit(it) }
        }
    }

    /** Snapshot effectif des outils : intégrés (toujours exposés) + dynamiques
     * du moment — dédoublonnés par nom, l'intégré prime en cas de collision. */
    private fun currentTools(): List<LlmTool> =
        (tools + (toolRegistry?.snapshot() ?: emptyList())).distinctBy { it.spec.name }

    /**
     * Tool failures and unknown names come back as text for the model, not as exceptions, so the
     * loop keeps going.
     */
    private suspend fun executeTool(name: String, arguments: String): String {
        // Un intégré (passé à la construction) prime, comme dans currentTools ; le registry
        // sert pour les autres noms.
        val tool = tools.find { it.spec.name == name }
            ?: return toolRegistry?.execute(name, arguments) ?: "Outil inconnu : $name"
        return try {
            tool.execute(arguments)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            "L'outil $name a échoué : ${cause.message ?: "erreur inconnue"}"
        }
    }

    private companion object {
        const val MAX_TOOL_ROUNDS = 4
    }
}
