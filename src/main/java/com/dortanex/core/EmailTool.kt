/*
 * Exposes local mail to a language model as a single tool: execute parses the JSON arguments,
 * dispatches on the action to one private handler, and each handler returns a French sentence for
 * the model to relay. Storage goes through the database and small action objects run on the IO
 * dispatcher, and network access goes through the repository. The complete function generates
 * text, both to classify synced mail and to draft replies. Creating or removing a rule and sending
 * a reply take two steps: a first call arms pendingRule or pendingDraft with a clock() timestamp,
 * and a later call acts only when the current user message is an explicit yes. shouldPreloadFor
 * tells the host whether the next question answers such a pending request within the 90-second
 * window.
 */
package com.dortanex.core

import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Dependencies are passed as providers and read again on every call, so the repository can be null
 * when a sync or send runs. The current user message is also re-read each time a confirmation is
 * checked.
 */
class EmailTool(
    internal val database: () -> ApplicationDatabase,
    private val repository: () -> MailRepository?,
    private val credential: () -> MailCredential,
    private val complete: suspend (String) -> String,
    private val currentUserMessage: () -> String = { "" },
    private val clock: () -> Long = CurrentTimeMillis,
    private val providerNotice: () -> String = { "" }
) : LlmTool, PendingSkillFollowUp {
    // Wraps an already-built database and repository in constant providers, while clock and
    // providerNotice keep their defaults.
    constructor(
        database: ApplicationDatabase,
        repository: MailRepository,
        credential: () -> MailCredential,
        complete: suspend (String) -> String,
        currentUserMessage: () -> String = { "" }
    ) : this({ database }, { repository }, credential, complete, currentUserMessage)

    // Schema shown to the model. Only action is required, and its enum lists the twelve actions
    // handled in execute. The other properties are shared across actions: pattern serves
    // rules_add, rules_remove and feedback, and query serves list, sender_card and sender_note.
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Lit et organise les mails locaux, uniquement à la demande. Actions : status, sync, list, report, draft, draft_send, rules_add, rules_list, rules_remove, feedback, sender_card, sender_note. sync télécharge les nouveaux messages ; report prépare une revue écrite et parlée ; draft crée un brouillon et sender_note mémorise une précision sur un correspondant. Toute création ou suppression de règle, tout envoi, exige un « oui » explicite dans un tour suivant. Ne jamais lire d'UID à voix haute.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("action") {
                    put("type", "string")
                    putJsonArray("enum") {
                        add("status")
                        add("sync")
                        add("list")
                        add("report")
                        add("draft")
                        add("draft_send")
                        add("rules_add")
                        add("rules_list")
                        add("rules_remove")
                        add("feedback")
                        add("sender_card")
                        add("sender_note")
                    }
                }
                putJsonObject("query") { put("type", "string") }
                putJsonObject("note") { put("type", "string") }
                putJsonObject("kind") { put("type", "string") }
                putJsonObject("pattern") { put("type", "string") }
                // Declared as an integer, but execute reads its text content, so a numeric string
                // also works and is clamped to 1..20.
                putJsonObject("limit") { put("type", "integer") }
                putJsonObject("message_uid") { put("type", "string") }
                putJsonObject("body") { put("type", "string") }
                putJsonObject("to") { put("type", "string") }
            }
            putJsonArray("required") { add("action") }
        }
    )
    // Rule awaiting a yes. For a removal it is a copy with kind "supprimer". Later calls compare
    // it by pattern only.
    @Volatile private var pendingRule: EmailRuleRecord? = null
    // clock() time at which the rule was armed. shouldPreloadFor treats the rule as expired once
    // more than 90 000 ms have passed.
    @Volatile private var pendingRuleAt: Long = 0L
    // Draft awaiting a yes before deliver. draft and an unconfirmed draft_send set it, and every
    // send attempt clears it.
    @Volatile private var pendingDraft: EmailDraftRecord? = null
    @Volatile private var pendingDraftAt: Long = 0L

    // Returns true only when a rule or draft armed at most 90 s ago is still waiting and the
    // question is a plain yes or no. In every other case both pending items are dropped, so an
    // unrelated turn cancels them. Example: a draft armed at t=0 and the question "Oui" at t=60
    // 000 return true, while the same question at t=95 000 returns false and clears the draft.
    override fun shouldPreloadFor(question: String): Boolean {
        val now = clock()
        val rule = pendingRule?.takeIf { now - pendingRuleAt <= CONFIRMATION_TTL_MILLIS }
        val draft = pendingDraft?.takeIf { now - pendingDraftAt <= CONFIRMATION_TTL_MILLIS }
        if (rule == null && draft == null) {
            pendingRule = null
            pendingDraft = null
            return false
        }
        if (!question.isExplicitConfirmation() && !question.isExplicitRefusal()) {
            pendingRule = null
            pendingDraft = null
            return false
        }
        return true
    }

    override suspend fun execute(argumentsJson: String): String {
        // Malformed JSON or a root that is not an object yields a fixed error string instead of an
        // exception.
        val arguments = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }
            .getOrElse { return "Arguments emails invalides." }
        // Reads a top-level primitive as text, and returns null when the key is absent or holds
        // JSON null.
        fun value(name: String) = arguments[name]?.jsonPrimitive?.contentOrNull
        val action = value("action")?.lowercase(Locale.ROOT)?.trim().orEmpty()
        // Example: "0" becomes 1, "35" becomes 20, and a missing or non-numeric limit becomes 10.
        val limit = value("limit")?.toIntOrNull()?.coerceIn(1, MAX_RESULTS) ?: DEFAULT_LIMIT
        // The action is lowercased before matching, so "SYNC" works. Unknown or missing actions
        // fall to the else branch.
        return when (action) {
            "status" -> status()
            "sync" -> sync(limit)
            "list" -> list(limit, value("query").orEmpty())
            "report" -> report()
            "draft" -> draft(value("message_uid").orEmpty(), value("to").orEmpty(), value("body").orEmpty())
            "draft_send" -> sendDraft(value("message_uid").orEmpty())
            "rules_add" -> addRule(value("kind").orEmpty(), value("pattern").orEmpty())
            "rules_list" -> listRules()
            "rules_remove" -> removeRule(value("pattern").orEmpty())
            "feedback" -> feedback(value("message_uid").orEmpty(), value("kind").orEmpty(), value("pattern").orEmpty())
            "sender_card" -> senderCard(value("query").orEmpty())
            "sender_note" -> senderNote(value("query").orEmpty(), value("note").orEmpty())
            else -> "Précise une action : status, sync, list, report, draft, draft_send, rules, feedback, sender_card ou sender_note."
        }
    }

    private suspend fun status(): String {
        // Accounts are read on the IO dispatcher. Each one is rendered with its IMAP host and
        // port, its SMTP host or a placeholder, and an OAuth2 marker when authKind is "oauth2".
        val accounts = withContext(Dispatchers.IO) { StatusAccounts(this@EmailTool)() }
        if (accounts.isEmpty()) return "Aucun compte mail configuré. Ajoute une adresse dans les Réglages."
        return buildString {
            append("${accounts.size} compte(s) mail configuré(s). ")
            accounts.forEach { account ->
                append(account.username).append(" (IMAP ").append(account.imapHost).append(':').append(account.imapPort)
                append(", SMTP ").append(account.smtpHost.ifBlank { "non configuré" })
                if (account.authKind == "oauth2") append(", OAuth2")
                append("). ")
            }
        }.trim()
    }

    // Checks the transport, the active accounts and the credential in that order, returning at the
    // first one that is missing. It then imports the accounts one after another.
    private suspend fun sync(limit: Int): String {
        val transport = repository() ?: return "Aucun transport mail disponible."
        val accounts = withContext(Dispatchers.IO) { database().emailQueriesDao().activeAccounts() }
        if (accounts.isEmpty()) return "Aucun compte mail actif."
        val mailCredential = credential()
        if (mailCredential.isBlank) return "Identifiants mail manquants : saisis-les dans les Réglages."
        var imported = 0
        var unreachable = 0
        for (account in accounts) {
            // An account whose fetch fails is counted as unreachable and skipped.
            val messages = transport.fetch(account, mailCredential, MailFetchQuery(maxMessages = limit.coerceAtMost(MAX_MESSAGES)))
                .getOrNull()
            if (messages == null) {
                unreachable++
                continue
            }
            // Drops messages whose UID is already stored. The UID set is reloaded for every
            // account, so a message stored while handling an earlier account is not inserted
            // again.
            val fresh = withContext(Dispatchers.IO) {
                val stored = database().emailQueriesDao().uids().toHashSet()
                messages.filterNot { it.messageUid in stored }
            }
            val rules = withContext(Dispatchers.IO) { database().emailQueriesDao().activeRules() }
            // Classification uses the model through complete, together with the active rules. It
            // is skipped when nothing is new, and the insert then runs with an empty list.
            val records = if (fresh.isEmpty()) emptyList() else EmailClassifier(complete).classify(fresh, rules)
            withContext(Dispatchers.IO) { database().emailQueriesDao().insertMessages(account, records) }
            imported += records.size
        }
        // Sender cards are rebuilt only when at least one record was inserted.
        if (imported > 0) {
            withContext(Dispatchers.IO) { database().emailQueriesDao().refreshSenderCards() }
        }
        // Example: 3 imported records and one failed account give "3 message(s) importé(s), 1
        // compte(s) injoignable(s)."
        val summary = if (unreachable > 0) {
            "$imported message(s) importé(s), $unreachable compte(s) injoignable(s)."
        } else {
            "$imported message(s) importé(s)."
        }
        return summary + providerNote
    }

    private suspend fun list(limit: Int, query: String): String {
        val messages = withContext(Dispatchers.IO) { ListMessagesAction(query, this@EmailTool, limit)() }
        if (messages.isEmpty()) return "Aucun mail correspondant."
        // Builds one line per message from date, sender, subject, category and urgency, joined by
        // " · ". When the name is blank the sender is the local part of the address, and fixed
        // words replace an empty subject, category or urgency.
        return messages.joinToString("\n") { message ->
            val sender = message.fromName.ifBlank { message.fromAddress.substringBefore('@') }
            "${message.dateSent} · $sender · ${message.subject.ifBlank { "(sans objet)" }} · ${message.category.ifBlank { "à classer" }} · ${message.urgency.ifBlank { "normal" }}"
        }
    }

    private suspend fun report(): String {
        // The window covers the last 24 hours. With now at 90 000 000, since is 3 600 000, and
        // only messages with dateSent at or after that value are kept.
        val now = clock(); val since = now - WINDOW_24H
        val messages = withContext(Dispatchers.IO) { ReportMessages(this@EmailTool)() }.filter { it.dateSent >= since }
        val report = EmailReportBuilder.build(messages, since, now)
        // Each report call stores a new record.
        withContext(Dispatchers.IO) { ReportSave(this@EmailTool, since, now, report)() }
        // The screen text is cut to 400 characters, while the spoken text is returned whole.
        return "Rapport prêt. Écrit : ${report.screenMarkdown.take(SCREEN_PREVIEW)}. À lire à voix haute : ${report.spokenMarkdown}$providerNote"
    }

    // body is not the reply text: it is appended to the prompt as an extra instruction. When body
    // is blank and a draft already exists, that draft is returned instead of a new one.
    private suspend fun draft(messageUid: String, to: String, body: String): String {
        // The message must be among the recent ones and match messageUid ignoring case.
        val message = withContext(Dispatchers.IO) { ListRecentMessagesAction(this@EmailTool)() }
            .firstOrNull { it.messageUid.equals(messageUid, ignoreCase = true) }
            ?: return "Recherche d'abord le mail auquel répondre."
        val existing = withContext(Dispatchers.IO) { CurrentDraftAction(this@EmailTool, messageUid)() }
        if (existing != null && body.isBlank()) return "Brouillon existant : ${existing.body.take(SCREEN_PREVIEW)}. Dis « modifie le brouillon » pour le changer."
        val draftTo = to.ifBlank { message.fromAddress }
        val card = withContext(Dispatchers.IO) { SenderAction(this@EmailTool, message)() }
        // The agenda holds the events filed under the sender's address.
        val agenda = withContext(Dispatchers.IO) { AgendaTextAction(this@EmailTool, message)() }
        // The prompt combines the message, the sender card summary, the card's manual note as
        // style guidance, and the agenda text.
        val prompt = EmailContextBudget.draftContext(message = message, senderSummary = card?.summaryMarkdown.orEmpty(), styleMarkdown = card?.manualNote.orEmpty(), agendaText = agenda) + "\nRédige une réponse courte en français. $body"
        // A failing model call becomes null and ends in the template below.
        val result = runCatching { complete(prompt) }.getOrNull()
        // Falls back to a fill-in template when the model gives nothing usable.
        val finalBody = result?.trim().orEmpty().ifBlank { "Bonjour,\n\n[à compléter]\n\nCordialement," }
        // The subject gets "Re: " unless it already starts with "Re:" in any case. The record
        // returned by saveEmailDraft becomes the pending draft.
        val draft = withContext(Dispatchers.IO) { database().saveEmailDraft(EmailDraftRecord(messageUid = messageUid, toAddress = draftTo, subject = if (message.subject.startsWith("Re:", ignoreCase = true)) message.subject else "Re: ${message.subject}", body = finalBody)) }
        // Arms the draft for confirmation; nothing is sent here.
        pendingDraft = draft; pendingDraftAt = clock()
        return "Brouillon enregistré, rien n'a été envoyé. Dis « oui » pour autoriser l'envoi. Texte : ${finalBody.take(SCREEN_PREVIEW)}$providerNote"
    }

    // A stored draft for the UID takes precedence over the in-memory one. The in-memory draft is
    // used only if it was armed less than 90 s ago.
    private suspend fun sendDraft(messageUid: String): String {
        val storedDraft = withContext(Dispatchers.IO) { SendDraftLookup(messageUid, this@EmailTool)() }
        val inMemoryDraft = pendingDraft?.takeIf { clock() - pendingDraftAt <= CONFIRMATION_TTL_MILLIS }
        val draft = storedDraft ?: inMemoryDraft ?: return "Aucun brouillon en attente. Prépare d'abord une réponse."
        // Sending needs the same draft to be pending and an explicit "oui" in the current turn.
        if (pendingDraft?.messageUid != draft.messageUid || !currentUserMessage().isExplicitConfirmation()) {
            // Re-arms with this draft. Example: draft for UID A arms A, and the user says "oui";
            // draft_send A then finds pending A and a yes, and delivers. If the current message
            // were "envoie", A would be re-armed and this refusal returned.
            pendingDraft = draft; pendingDraftAt = clock()
            return "Envoi non effectué. Demande à l'utilisateur de confirmer explicitement par « oui »."
        }
        return deliver(draft)
    }

    // Public path that delivers a stored draft by UID and performs no pending-draft or yes check
    // of its own.
    suspend fun sendConfirmed(messageUid: String): String {
        val draft = withContext(Dispatchers.IO) { SendConfirmedDraft(this@EmailTool, messageUid)() }
            ?: return "Brouillon introuvable."
        return deliver(draft)
    }

    // Runs its checks before any network use: blank recipient or body, status "envoyé", missing
    // transport, then no enabled account.
    private suspend fun deliver(draft: EmailDraftRecord): String {
        if (draft.toAddress.isBlank() || draft.body.isBlank()) return "Brouillon incomplet : destinataire ou texte manquant. Rien n'a été envoyé."
        if (draft.status == "envoyé") return "Ce brouillon a déjà été envoyé."
        val transport = repository() ?: return "Aucun transport mail disponible ; envoi annulé."
        val account = withContext(Dispatchers.IO) { FindEnabledAccount(this@EmailTool)() }
            ?: return "Aucun compte mail actif ; envoi annulé."
        val mailCredential = credential()
        val result = transport.send(account, mailCredential, OutgoingMail(draft.toAddress, draft.subject, draft.body))
        // The pending draft is cleared whether or not the send succeeded, so a retry needs a new
        // confirmation cycle.
        pendingDraft = null; pendingDraftAt = 0L
        // On failure the stored draft keeps its status, and the exception message is reported, or
        // a fallback if it has none.
        if (result.isFailure) return "Envoi impossible : ${result.exceptionOrNull()?.message ?: "erreur inconnue"}. Brouillon conservé."
        // Only the status changes; saveEmailDraft gives the draft a fresh updatedAt.
        withContext(Dispatchers.IO) { DeliverDraftAction(this@EmailTool, draft)() }
        return "Réponse envoyée."
    }

    // Three outcomes depend on pendingRule and the current user message. The same pattern with a
    // no cancels, the same pattern with a yes saves, and anything else arms this rule and asks.
    // Only the pattern is compared, so a kind changed between turns is saved with the new kind.
    private suspend fun addRule(kind: String, pattern: String): String {
        val newKind = kind.normalizeKind(); val newPattern = pattern.trim()
        // normalizeKind returns an empty string for unlisted kinds, so for example "spam" is
        // refused here.
        if (newKind.isBlank() || newPattern.isBlank()) return "Précise le type de règle (prioritaire, ignorer, mot_cle, categorie) et le motif."
        val rule = EmailRuleRecord(kind = newKind, pattern = newPattern, source = "voix")
        if (pendingRule?.pattern == newPattern && currentUserMessage().isExplicitRefusal()) {
            clearPendingRule(); return "Règle annulée."
        }
        if (pendingRule?.pattern != newPattern || !currentUserMessage().isExplicitConfirmation()) {
            pendingRule = rule; pendingRuleAt = clock()
            return "Règle proposée : $newKind · $newPattern. Rien n'est enregistré. Demande à l'utilisateur de confirmer par « oui »."
        }
        clearPendingRule()
        withContext(Dispatchers.IO) { AddRuleAction(this@EmailTool, rule)() }
        return "Règle ajoutée : $newKind · $newPattern"
    }

    private suspend fun listRules(): String {
        val rules = withContext(Dispatchers.IO) { ListRulesAction(this@EmailTool)() }
        if (rules.isEmpty()) return "Aucune règle mail enregistrée."
        return rules.joinToString("\n") { "${it.kind} · ${it.pattern} · ${it.source}" }
    }

    // Follows the same two-step flow as addRule, keyed on the pattern of the stored rule that
    // RemoveRuleFind returns.
    private suspend fun removeRule(pattern: String): String {
        val cleanPattern = pattern.trim()
        if (cleanPattern.isBlank()) return "Précise le motif de la règle à supprimer."
        val rule = withContext(Dispatchers.IO) { RemoveRuleFind(this@EmailTool, cleanPattern)() } ?: return "Règle introuvable."
        if (pendingRule?.pattern == rule.pattern && currentUserMessage().isExplicitRefusal()) {
            clearPendingRule(); return "Suppression annulée."
        }
        if (pendingRule?.pattern != rule.pattern || !currentUserMessage().isExplicitConfirmation()) {
            // The armed copy carries kind "supprimer" to mark it as a removal.
            pendingRule = rule.copy(kind = "supprimer"); pendingRuleAt = clock()
            return "Suppression proposée : ${rule.pattern}. Rien n'est supprimé. Confirme par « oui »."
        }
        clearPendingRule()
        withContext(Dispatchers.IO) { RemoveRuleDelete(this@EmailTool, rule)() }
        return "Règle supprimée : ${rule.pattern}"
    }

    private suspend fun feedback(messageUid: String, kind: String, pattern: String): String {
        // Unlisted or empty kinds become "important". For example, "ignore" is stored as "ignorer"
        // and "spam" as "important".
        val newKind = kind.normalizeKind().ifBlank { "important" }
        withContext(Dispatchers.IO) { FeedbackAction(this@EmailTool, messageUid, newKind, pattern)() }
        return "Retour enregistré : $newKind${if (pattern.isBlank()) "" else " · $pattern"}."
    }

    private suspend fun senderCard(query: String): String {
        // The lowercased text is looked up first through SenderCardLookup, and by name through the
        // DAO when that finds nothing.
        val value = query.trim().lowercase(Locale.ROOT)
        if (value.isBlank()) return "Précise le correspondant."
        val card = withContext(Dispatchers.IO) { SenderCardLookup(this@EmailTool, value)() ?: database().emailQueriesDao().senderCardForName(value) }
            ?: return "Aucune fiche pour ce correspondant."
        return buildString {
            append("Fiche ").append(card.displayName.ifBlank { card.email }).append(" : ")
            append(card.exchangeCount).append(" échange(s), dernier ").append(card.lastSeen).append('.')
            if (card.summaryMarkdown.isNotBlank()) append(' ').append(card.summaryMarkdown.take(SCREEN_PREVIEW))
            if (card.manualNote.isNotBlank()) append(" Note personnelle : ").append(card.manualNote)
        }
    }

    // query is lowercased and used as the card's address, with no format check.
    private suspend fun senderNote(query: String, note: String): String {
        val email = query.trim().lowercase(Locale.ROOT); val text = note.trim()
        if (email.isBlank() || text.isBlank()) return "Précise le correspondant et la note à retenir."
        withContext(Dispatchers.IO) { SenderNoteSave(this@EmailTool, email, text)() }
        return "Note enregistrée sur la fiche de $email."
    }

    // Empty unless providerNotice returns non-blank text. That text is then appended on its own
    // line to the sync, report and draft replies.
    private val providerNote: String get() = providerNotice().trim().takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()

    // Maps a spoken rule kind to a stored one: lowercase, trim, strip accents, turn spaces into
    // underscores, then apply aliases. Example: "Mot clé" becomes "mot cle", then "mot_cle", and
    // "Urgent" becomes "prioritaire". Anything unlisted becomes an empty string.
    private fun String.normalizeKind(): String = lowercase(Locale.ROOT).trim().normalizeNfd().replace(Regex("\\p{Mn}+"), "").replace(' ', '_').let {
        when (it) {
            "urgent" -> "prioritaire"; "ignore" -> "ignorer"; "motcle" -> "mot_cle"; "catégorie" -> "categorie"
            "prioritaire", "ignorer", "mot_cle", "categorie", "supprimer" -> it
            else -> ""
        }
    }
    // A refusal always wins over a confirmation. After normalize, "Oui, envoie !" gives "oui
    // envoie" and matches, "D'accord" gives "d accord", and "OK" gives "ok".
    private fun String.isExplicitConfirmation() = with(normalize()) { !isExplicitRefusal() && (this == "oui" || startsWith("oui ") || this == "je confirme" || startsWith("je confirme ") || this == "confirme" || startsWith("d accord") || this == "ok") }
    // Matches "non" or "annule" alone or as the first word; "Annulé !" normalizes to "annule" and
    // counts.
    private fun String.isExplicitRefusal() = with(normalize()) { this == "non" || startsWith("non ") || this == "annule" || startsWith("annule ") }
    // Lowercases, strips accents and collapses punctuation to single spaces.
    private fun String.normalize() = lowercase(Locale.ROOT).normalizeNfd().replace(Regex("\\p{Mn}+"), "").replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    private fun String.normalizeNfd() = Normalizer.normalize(this, Normalizer.Form.NFD)
    // Resets both rule fields together, whereas shouldPreloadFor only nulls the rule itself.
    private fun clearPendingRule() { pendingRule = null; pendingRuleAt = 0L }

    // WINDOW_24H is 86 400 000 ms, and the 90 000 ms CONFIRMATION_TTL_MILLIS is the window for a
    // yes. MAX_RESULTS and DEFAULT_LIMIT bound the limit argument, while MAX_MESSAGES also caps
    // each fetch.
    private companion object {
        const val TOOL_NAME = "emails"
        const val DEFAULT_LIMIT = 10
        const val MAX_RESULTS = 20
        const val WINDOW_24H = 24L * 3_600_000L
        const val SCREEN_PREVIEW = 400
        const val MAX_MESSAGES = 50
        const val CONFIRMATION_TTL_MILLIS = 90_000L
    }
}
