/*
 * Assigns each e-mail record a category and an urgency, using a suspend text-completion function
 * with keyword rules as a fallback. classify first sets aside messages matched by an enabled
 * "ignorer" rule. It splits the rest into batches, builds a size-limited context for each batch
 * through EmailContextBudget, and asks for a JSON array of decisions. The parsed decisions are
 * merged back by UID, and any message without a usable decision gets heuristic values.
 */
package com.dortanex.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class EmailClassifier(
    private val complete: suspend (String) -> String,
    private val maxBatch: Int = 6,
    private val json: Json = LlmJson.instance
) {
    suspend fun classify(
        messages: List<EmailMessageRecord>,
        rules: List<EmailRuleRecord>,
        maxChars: Int = 6_000
    ): List<EmailMessageRecord> {
        if (messages.isEmpty()) return emptyList()
        // Ignored messages get the label "ignoré", which is outside VALID_CATEGORIES, so they
        // never reach the completion call.
        val ignored = messages.filter { it.isIgnored(rules) }.map { it.copy(category = "ignoré", urgency = "basse") }
        val usable = messages.filterNot { it.isIgnored(rules) }
        // The batch size is clamped to 1..12, so a maxBatch of 0 gives chunks of 1 and a maxBatch
        // of 20 gives chunks of 12.
        val classified = usable.chunked(maxBatch.coerceIn(1, MAX_DECISIONS * 2)).flatMap { batch ->
            classifyBatch(batch, rules, maxChars)
        }
        // The input order is not kept: both groups are merged and sorted newest dateSent first.
        return (classified + ignored).sortedByDescending { it.dateSent }
    }

    /**
     * Patterns are trimmed and compared case-insensitively as substrings of the address, name or
     * subject; a blank pattern never matches.
     */
    private fun EmailMessageRecord.isIgnored(rules: List<EmailRuleRecord>): Boolean = rules.any { rule ->
        rule.kind.equals("ignorer", true) && rule.enabled && rule.pattern.trim().isNotBlank() && listOf(fromAddress, fromName, subject).any { value ->
            value.contains(rule.pattern.trim(), ignoreCase = true)
        }
    }

    private suspend fun classifyBatch(
        batch: List<EmailMessageRecord>,
        rules: List<EmailRuleRecord>,
        maxChars: Int
    ): List<EmailMessageRecord> {
        val context = EmailContextBudget.classificationContext(batch, rules, maxChars)
        val raw = runCatching { complete("""
Tu classes des e-mails. Réponds uniquement avec un tableau JSON, sans texte autour.
Chaque objet : {"uid":"...","categorie":"réponse|information|tâche|bruit","urgence":"haute|normal|basse","raison":"court"}.
Categories : réponse = quelqu'un attend une réponse ; information = à lire sans action ; tâche = action concrète ; bruit = sans intérêt.
Ne jamais inventer de contenu. Si le UID n'est pas dans la liste, ignore l'objet.
$MAX_DECISIONS décisions maximum.
${context.text}
""".trimIndent()) }.getOrNull()
        // A failed call or a failed decode leaves decisions empty, so every message in the batch
        // falls back to the heuristics.
        val decisions = raw?.let { runCatching { json.decodeFromString(ListSerializer(Decision.serializer()), extractArray(it)) }.getOrNull() }.orEmpty()
        return batch.map { message ->
            val decision = decisions.firstOrNull { it.uid.equals(message.messageUid, ignoreCase = true) }
            message.copy(
                category = decision?.categorie?.trim()?.lowercase()?.takeIf { it in VALID_CATEGORIES } ?: fallbackCategory(message),
                urgency = decision?.urgence?.trim()?.lowercase()?.takeIf { it in VALID_URGENCIES } ?: fallbackUrgency(message)
            )
        }
    }

    private fun fallbackCategory(message: EmailMessageRecord): String = when {
        // Branch order matters: a subject of "Re: devis" yields "réponse", not "tâche".
        message.subject.contains("réponse", true) || message.subject.contains("re:", true) -> "réponse"
        message.subject.contains("devis", true) || message.bodyText.contains("merci de", true) -> "tâche"
        else -> "information"
    }

    private fun fallbackUrgency(message: EmailMessageRecord): String = when {
        message.subject.contains("urgent", true) -> "haute"
        message.hasAttachment -> "normal"
        else -> "basse"
    }

    private fun extractArray(raw: String): String {
        // Strips Markdown code fences, then keeps the span from the first '[' to the last ']';
        // without such a span the text is passed on unchanged.
        val clean = raw.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        val start = clean.indexOf('[')
        val end = clean.lastIndexOf(']')
        return if (start >= 0 && end > start) clean.substring(start, end + 1) else clean
    }

    /**
     * Field names match the JSON keys the prompt requests; keys missing from the reply take these
     * defaults.
     */
    @Serializable
    data class Decision(
        val uid: String = "",
        val categorie: String = "information",
        val urgence: String = "normal",
        val raison: String = ""
    )

    private companion object {
        const val MAX_DECISIONS = 6
        val VALID_CATEGORIES = setOf("réponse", "information", "tâche", "bruit")
        val VALID_URGENCIES = setOf("haute", "normal", "basse")
    }
}
