package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.statement.HttpResponse
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Provider pour les fournisseurs compatibles avec l'API de complétion de chat
 * OpenAI (`/chat/completions`) : tous partagent le même client streaming et la
 * même forme de requête/réponse.
 */
class OpenAiCompatibleProvider(
    config: LlmRuntimeConfig,
    client: HttpClient,
    /** Outils déclarés inconditionnellement. */
    private val tools: List<LlmTool> = emptyList(),
    /**
     * Registre optionnel d'outils ajoutés dynamiquement ; il peut aussi
     * fournir une directive système propre à chaque tour.
     */
    internal val toolRegistry: LlmToolRegistry? = null,
) : StreamingLlmProvider(config, client) {
    override suspend fun openStream(config: LlmRuntimeConfig, request: LlmRequest): ByteReadChannel {
        // A blank request model falls back to the configured one.
        val model = request.model.ifBlank { config.model }
        return postChat(
            config = config,
            model = model,
            messages = request.messages.toWireMessages(),
            temperature = request.temperature,
            tools = null,
        )
    }

    override suspend fun readTokens(
        config: LlmRuntimeConfig,
        channel: ByteReadChannel,
    ): Flow<String> = readEvents(config, channel)
        .filterIsInstance<OpenAiStreamItem.Content>()
        .map { it.text }

    /**
     * Variante avec outils : chaque tour poste la conversation avec les outils
     * courants et émet le contenu reçu au fil de l'eau. Si le modèle retourne
     * des `tool_calls`, on exécute les outils, on réinjecte les messages `tool`
     * dans l'historique, et on relance — limité à [MAX_TOOL_ROUNDS] tours
     * supplémentaires pour éviter une boucle infinie sur un modèle qui
     * persiste à appeler.
     */
    override suspend fun collectResponse(
        config: LlmRuntimeConfig,
        request: LlmRequest,
    ): Flow<String> = flow {
        val messages = request.messages.toWireMessages().toMutableList()
        // Le registry peut fournir une directive système propre à ce tour,
        // calculée à partir du dernier message de l'utilisateur.
        val userPrompt = request.messages.lastOrNull { it.role == MessageRole.USER }?.content
        // Called once per response, before the loop, so every round reuses the same directive;
        // userPrompt is null when no message has the USER role.
        val turnAddendum = toolRegistry?.beginTurn(userPrompt)
        if (!turnAddendum.isNullOrBlank()) {
            // On insère la directive comme un system message additionnel
            // juste après le dernier system message existant.
            val insertIndex = messages.indexOfLast { it.role == "system" } + 1
            // With no system message, indexOfLast gives -1, so the directive goes first at index
            // 0.
            messages.add(insertIndex.coerceAtLeast(0), WireMessage("system", turnAddendum))
        }
        val model = request.model.ifBlank { config.model }
        var rounds = 0
        while (true) {
            // A fresh accumulator per round keeps fragments from an earlier round out of this
            // round's calls.
            val accumulator = ToolCallAccumulator()
            // Recomputed every round, so tools the registry adds during execution are declared on
            // the next POST; no tools means null, not an empty list.
            val wireTools = currentTools().map { it.toWire() }.takeIf { it.isNotEmpty() }
            val channel = postChat(
                config = config,
                model = model,
                messages = messages,
                temperature = request.temperature,
                tools = wireTools,
            )
            readEvents(config, channel).collect { item ->
                when (item) {
                    is OpenAiStreamItem.Content -> emit(item.text)
                    is OpenAiStreamItem.ToolCallDelta -> accumulator.merge(item)
                }
            }
            val finalToolCalls = accumulator.build()
            // This check runs only after the whole round has been streamed, so its text is already
            // emitted. With MAX_TOOL_ROUNDS = 4 there are at most 5 POSTs per response, and tool
            // calls returned by the final allowed round are dropped without being run.
            if (finalToolCalls.isEmpty() || rounds >= MAX_TOOL_ROUNDS) return@flow
            rounds += 1
            // Ajoute le message assistant (qui a émis les tool_calls) puis
            // un message role="tool" par appel, conformément au protocole
            // OpenAI ; le résultat est l'output retourné par l'outil.
            messages += WireMessage(
                role = "assistant",
                toolCalls = finalToolCalls,
            )
            // Tools run one after another, and their results are appended in call order;
            // toolCallId ties each result to the assistant's call.
            for (call in finalToolCalls) {
                val result = executeTool(call)
                messages += WireMessage(
                    role = "tool",
                    content = result,
                    toolCallId = call.id,
                )
            }
        }
    }

    /**
     * POST la complétion de chat et renvoie le channel brut de streaming.
     * Réutilisé par le streaming pur et par le mode tool-calling boucland
     * qui doit relire la réponse en cherchant le contenu ET les `tool_calls`.
     */
    private suspend fun postChat(
        config: LlmRuntimeConfig,
        model: String,
        messages: List<WireMessage>,
        temperature: Double,
        tools: List<WireTool>?,
    ): ByteReadChannel {
        val effective = config.normalized()
        if (effective.requiresApiKey && effective.apiKey.isNullOrEmpty()) {
            throw LlmException(
                "Aucune clé API ${effective.type.label} n'est enregistrée. Ouvre Réglages " +
                    "et saisis ta clé (elle n'est pas conservée après une réinstallation).",
            )
        }
        val body = OpenAiChatRequest(
            model = model,
            messages = messages,
            temperature = temperature,
            tools = tools,
        )
        // baseUrl is joined as is, so it must not end with a slash.
        // Prepared, so the body streams in instead of being read whole first.
        val response = client.preparePost("${config.baseUrl}/chat/completions") {
            applyAuth(config)
            header(HttpHeaders.Accept, "text/event-stream")
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body<HttpResponse>()
        // The error body is read as text before throwing so decodeFailure gets the provider's
        // message.
        if (!response.status.isSuccess()) {
            throw decodeFailure(response.status, response.bodyAsText())
        }
        return response.body()
    }

    /**
     * Exécute un appel d'outil demandé par le modèle via un des [tools] fixes,
     * qui prime, sinon via le [toolRegistry]. Un échec d'outil
     * fixe renvoie un message d'erreur exploitable plutôt que de throw : il
     * ne tue pas le tour, le modèle peut réagir.
     */
    private suspend fun executeTool(call: WireToolCall): String {
        // A call with no function name becomes "", which normally ends in the unknown-tool
        // message.
        val toolName = call.function?.name ?: ""
        // Un outil fixe du constructeur prime, comme dans la liste annoncée ; sinon le registry,
        // pour les outils enregistrés dynamiquement.
        val tool = tools.firstOrNull { it.spec.name == toolName }
            ?: return toolRegistry?.execute(toolName, (call.function?.arguments ?: "").ifBlank { "{}" }) ?: "Outil inconnu : $toolName"
        return try {
            tool.execute((call.function?.arguments ?: "").ifBlank { "{}" })
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            "L'outil $toolName a échoué : ${failure.message ?: "erreur inconnue"}"
        }
    }

    private suspend fun readEvents(
        config: LlmRuntimeConfig,
        channel: ByteReadChannel,
    ): Flow<OpenAiStreamItem> = flow {
        while (true) {
            // A null line means the channel closed; the stream ends even without the [DONE]
            // marker.
            val line = channel.readUTF8Line() ?: break
            // Other SSE lines, such as event names, comments and blank separators, carry no
            // payload.
            if (!line.startsWith(SSE_DATA_PREFIX)) continue
            val data = line.removePrefix(SSE_DATA_PREFIX).trim()
            if (data.isEmpty()) continue
            if (data == SSE_DONE_MARKER) return@flow

            // Un chunk illisible est ignoré ; l'annulation est propagée.
            val chunk = try {
                LlmJson.instance.decodeFromString<OpenAiChunk>(data)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                null
            }
            // A decoded error object aborts the whole flow, while a chunk that failed to decode is
            // null and is skipped below.
            chunk?.error?.let { throw LlmException(it.message ?: "Erreur renvoyée par le fournisseur") }
            // Only the first choice is read.
            val delta = chunk?.choices?.firstOrNull()?.delta ?: continue
            delta.content?.takeIf { it.isNotEmpty() }?.let { emit(OpenAiStreamItem.Content(it)) }
            // A fragment without an index is merged into call 0.
            delta.toolCalls?.forEach { fragment ->
                emit(
                    OpenAiStreamItem.ToolCallDelta(
                        index = fragment.index ?: 0,
                        id = fragment.id,
                        name = fragment.function?.name,
                        arguments = fragment.function?.arguments,
                    ),
                )
            }
        }
    }

    private fun HttpRequestBuilder.applyAuth(config: LlmRuntimeConfig) {
        // Without a key, no Authorization header is sent.
        config.apiKey?.let { bearerAuth(it) }
        // OpenRouter reçoit des en-têtes identifiant l'application.
        if (config.type == LlmProviderType.OPENROUTER) {
            header("HTTP-Referer", OPENROUTER_REFERER)
            header("X-Title", OPENROUTER_TITLE)
        }
    }

    /**
     * Outils effectivement envoyés au fournisseur : la liste fixe déclarée à la
     * construction, plus le snapshot dynamique du [toolRegistry]. En cas de
     * collision de nom, le premier rencontré (outil fixe) est conservé.
     */
    private fun currentTools(): List<LlmTool> {
        val combined = tools + (toolRegistry?.snapshot() ?: emptyList())
        // On dédoublonne par nom pour éviter d'envoyer deux définitions
        // d'un même outil au fournisseur.
        val seen = HashSet<String>()
        // HashSet.add returns false for a repeated name, and fixed tools come first in combined,
        // so they win collisions.
        return combined.filter { seen.add(it.spec.name) }
    }

    private companion object {
        const val OPENROUTER_REFERER = "https://chat-client.example"
        const val OPENROUTER_TITLE = "Example Chat App"
        const val SSE_DATA_PREFIX = "data:"
        const val SSE_DONE_MARKER = "[DONE]"
        const val MAX_TOOL_ROUNDS = 4
    }
}
