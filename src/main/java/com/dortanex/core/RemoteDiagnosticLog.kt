package com.dortanex.core

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Entrée de diagnostic JSON (une ligne) décrivant un tour de conversation,
 * avec les textes aplatis, tronqués et expurgés de ce qui ressemble à un secret.
 */
object RemoteDiagnosticLog {

    /** Valeur du champ "event". */
    const val EVENT = "talk_diag"

    private val TIME: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT

    /** Plafond d'une entrée. */
    private const val MAX_ENTRY_CHARS = 14_000

    // Motifs de redaction : affectations de secrets, JWT et clés d'API connues.
    private val SECRET_ASSIGNMENT =
        Regex("""(?i)\b(api[_-]?key|token|password|mot[ _-]?de[ _-]?passe|secret|bearer)\s*[:=]\s*\S+""")
    /**
     * Matches the three dot-separated segments of a JWT; the minimum lengths avoid catching short
     * dotted words.
     */
    private val JWT = Regex("""eyJ[A-Za-z0-9_-]{16,}\.[A-Za-z0-9_-]{16,}\.[A-Za-z0-9_-]{10,}""")
    private val API_KEY = Regex("""\b(?:sk-|gh[pousr]_)[A-Za-z0-9]{16,}""")

    /** Construit une entrée JSON (une ligne, pas de saut de ligne) pour [record]. */
    fun entry(record: TurnRecord, appVersion: String = ""): String {
        val line = buildJsonObject {
            put("event", EVENT)
            put("t", TIME.format(Instant.ofEpochMilli(record.startedAt).atOffset(ZoneOffset.UTC)))
            put("app", appVersion)
            put("provider", record.provider)
            put("model", record.model)
            put("project", clip(record.project.orEmpty(), 120))
            put("question", clip(record.question, 1500))
            put("answer", clip(record.answer, 2500))
            put("settings", clip(record.settingsText, 1500))
            put("sent_project", clip(record.sentProject, 2500))
            put("sent_history", clip(record.sentHistory, 2500))
            put("sent_notes", clip(record.sentExtracts, 1500))
            put("tokens_prompt", record.promptTokens)
            put("tokens_output", record.outputTokens)
            put("prefill_ms", record.prefillMs)
            put("generation_ms", record.generationMs)
            put("total_ms", record.totalMs)
            put("rounds", record.rounds)
        }.toString()
        // Field caps total 12,120 characters before markers and JSON escaping; this cut is the
        // hard bound on line length.
        return if (line.length > MAX_ENTRY_CHARS) line.take(MAX_ENTRY_CHARS) else line
    }

    /** Expurge ce qui ressemble à un secret (clés, jetons, mots de passe, JWT). */
    fun redact(text: String): String =
        text
            .replace(SECRET_ASSIGNMENT) { "${it.groupValues[1]}[masqué]" }
            .replace(JWT, "[jeton masqué]")
            .replace(API_KEY, "[clé masquée]")

    /** Aplatit sur une ligne, purge les secrets et tronque à [max] caractères. */
    private fun clip(text: String, max: Int): String {
        // Redaction runs before truncation, so a secret is never cut into a fragment the patterns
        // would miss.
        val flat = redact(text.replace('\n', ' ').trim())
        // The marker is added after the cut, so a clipped field is max + 4 characters.
        return if (flat.length > max) flat.take(max) + " […]" else flat
    }

}
