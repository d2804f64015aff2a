/*
 * Turns a raw TurnTrace and the per-call stats of one turn into a TurnRecord. Each injected text
 * is measured with the supplied TokenCounter. The first call's promptTokens minus their sum gives
 * the uncounted template share. Output tokens and generation time are summed over every call.
 * Prompt, cached and prefill figures come from the first call only, the call count becomes rounds,
 * and figures that are unavailable are reported as -1.
 */
package com.dortanex.core

/**
 * Assemble un [TurnRecord] : compte chaque morceau avec le [TokenCounter] fourni, en déduit la
 * part non comptée comme l'écart avec `promptTokens` du 1er appel, et agrège les stats de tous les
 * appels du tour.
 */
object TurnRecords {

    fun build(
        trace: TurnTrace,
        stats: List<LocalTurnStats>,
        toolsText: String,
        counter: TokenCounter,
        exact: Boolean,
        provider: String,
        model: String,
        project: String?,
        ramAppMb: Int,
        ramFreeMb: Int,
    ): TurnRecord {
        val system = counter.count(trace.systemText)
        val tools = counter.count(toolsText)
        val projectTokens = counter.count(trace.projectText)
        val history = counter.count(trace.historyText)
        val extracts = counter.count(trace.extractsText)
        val question = counter.count(trace.question)

        val first = stats.firstOrNull()
        val counted = system + tools + projectTokens + history + extracts + question
        // With no call, or when the counted pieces exceed the reported prompt (900 reported
        // against 950 counted), the template share is -1 rather than negative; with 1000 reported
        // and 950 counted it is 50.
        val untracked = if (first != null && first.promptTokens >= counted) {
            first.promptTokens - counted // part du prompt non couverte par les morceaux comptés
        } else {
            -1
        }

        val breakdown = PromptBreakdown(
            system = system,
            tools = tools,
            project = projectTokens,
            history = history,
            extracts = extracts,
            question = question,
            template = untracked,
            exact = exact,
        )

        // An empty stats list gives 0 rounds, 0 output tokens and 0 generation time, while the
        // first-call fields fall back to -1; each extract line is counted separately from the
        // concatenated extractsText.
        return TurnRecord(
            startedAt = trace.startedAt,
            provider = provider,
            model = model,
            project = project,
            question = trace.question,
            parts = breakdown,
            promptTokens = first?.promptTokens ?: -1,
            cachedTokens = first?.cachedTokens ?: -1,
            outputTokens = stats.sumOf { it.outputTokens },
            prefillMs = first?.promptMs ?: -1L,
            generationMs = stats.sumOf { it.generationMs },
            retrievalMs = trace.retrievalMs,
            firstTokenMs = trace.firstTokenMs,
            totalMs = trace.totalMs,
            rounds = stats.size,
            ramAppMb = ramAppMb,
            ramFreeMb = ramFreeMb,
            extracts = trace.extracts.map { ExtractLine(it.title, it.path, counter.count(it.text)) },
            sentProject = trace.projectText,
            sentHistory = trace.historyText,
            sentExtracts = trace.extractsText,
            answer = trace.answer,
        )
    }
}
