/*
 * Exposes the hosted calendar to the language model as one tool, and the action argument picks
 * what happens. Reads (list, items, free_slots) go straight to an MCP call. Writes (save, delete,
 * attendees) first build their parameters and send a dry_run call through preview, then store the
 * real call in the shared pending slot. confirm sends that stored call only if it is at most 90
 * seconds old and the user's current message reads as an explicit yes. cancel, expiry, or a next
 * message that is neither yes nor no clears the slot. Every server call goes through mcp, which
 * adds the selected application name.
 */
package com.dortanex.core

import java.text.Normalizer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Agenda hébergé dans Proappli via les outils MCP `calendar_*`.
 * Les écritures passent par un aperçu (dry_run) puis une confirmation explicite.
 */
class AgendaCloudTool(
    private val application: () -> String,
    private val call: suspend (tool: String, arguments: JsonObject) -> String,
    private val currentUserMessage: () -> String = { "" },
    private val clock: () -> Long = System::currentTimeMillis,
) : LlmTool, PendingSkillFollowUp {
    // Holds the exact tool name and arguments that confirm will send, without dry_run, plus the
    // summary echoed back and the clock time of the preview, used for expiry.
    private data class Pending(
        val tool: String,
        val arguments: JsonObject,
        val summary: String,
        val at: Long,
    )

    // There is only one slot, so a new preview replaces any earlier staged write and only the
    // latest one can be confirmed.
    @Volatile
    private var pending: Pending? = null

    // Every parameter except duration, calendars and extra is declared as a string, and only
    // action is required.
    override val spec: LlmToolSpec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Agenda de l'application Proappli connectée (outils MCP calendar_*). Lecture : list (agendas), items (rendez-vous), free_slots (créneaux libres). Écriture : save, delete, attendees : renvoie d'abord un aperçu sans rien modifier, puis attend confirm après un « oui » explicite ; cancel annule. Ne pas confondre avec l'outil agenda, qui agit sur le calendrier du téléphone.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("action") {
                    put("type", "string")
                    putJsonArray("enum") {
                        add("list"); add("items"); add("free_slots"); add("save")
                        add("delete"); add("attendees"); add("confirm"); add("cancel")
                    }
                }
                listOf(
                    "calendar", "uid", "query", "from", "to", "day_start", "day_end",
                    "title", "start_date", "start_time", "end_date", "end_time",
                    "location", "description", "categories", "visibility",
                    "contact_id", "role", "status", "attendee_action",
                    "recurrence_type", "recurrence_interval", "recurrence_week_days",
                    "recurrence_bymonthday", "recurrence_block_end",
                ).forEach { key -> putJsonObject(key) { put("type", "string") } }
                putJsonObject("duration") { put("type", "integer") }
                putJsonObject("calendars") {
                    put("type", "array")
                    putJsonObject("items") { put("type", "string") }
                }
                putJsonObject("extra") {
                    put("type", "object")
                    put("description", "Colonnes propres à l'agenda, renvoyées par list.")
                }
            }
            putJsonArray("required") { add("action") }
        },
    )

    // Returns true only while a write is staged, not expired, and the message is a clear yes or
    // no. Any other message drops the staged write. Example: preview at 0 ms and "oui" at 60 000
    // ms gives true; the same message at 95 000 ms clears the slot and gives false.
    override fun shouldPreloadFor(question: String): Boolean {
        val active = pending ?: return false
        if (clock() - active.at > CONFIRMATION_TTL_MILLIS) {
            pending = null
            return false
        }
        if (isExplicitConfirmation(question) || isExplicitRefusal(question)) return true
        pending = null
        return false
    }

    // Unparseable JSON or a non-object root yields a fixed message instead of an exception. A
    // missing action becomes an empty string and falls to the unknown-action branch.
    override suspend fun execute(argumentsJson: String): String {
        val arguments = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }
            .getOrElse { return "Arguments illisibles." }
        val action = arguments.string("action").lowercase().trim()
        return try {
            when (action) {
                "list" -> mcp("calendar_list", buildJsonObject { })
                "items" -> mcp("calendar_items", readArguments(arguments))
                "free_slots" -> mcp("calendar_free_slots", readArguments(arguments))
                "save" -> prepareWrite(arguments, "calendar_event_save")
                "delete" -> prepareDelete(arguments)
                "attendees" -> prepareAttendees(arguments)
                "confirm" -> confirmPending()
                "cancel" -> {
                    // The slot is cleared whether or not a write was staged, so cancel never
                    // fails.
                    pending = null
                    "Opération annulée. Rien n'a été modifié dans l'agenda."
                }
                else -> "Action inconnue : choisis list, items, free_slots, save, delete, attendees, confirm ou cancel."
            }
        } catch (e: IllegalArgumentException) {
            // Validation failures from the prepare methods and from mcp come back as the tool
            // result, so the model can ask for the missing detail. Other exceptions propagate.
            e.message ?: "Demande incomplète."
        }
    }

    // Copies read filters as raw JSON values, so duration stays an integer. Because a single
    // calendar is put after calendars, it replaces the list. Example: calendars ["A","B"] with
    // calendar "C" sends ["C"].
    private fun readArguments(arguments: JsonObject): JsonObject = buildJsonObject {
        listOf("from", "to", "query", "duration", "day_start", "day_end", "limit").forEach { key ->
            arguments[key]?.let { put(key, it) }
        }
        arguments["calendars"]?.let { put("calendars", it) }
        arguments.string("calendar").takeIf(String::isNotBlank)?.let { calendar ->
            put("calendars", buildJsonArray { add(calendar) })
        }
    }

    // Only string fields are kept and blank ones are dropped. extra is forwarded only when it is a
    // JSON object.
    private suspend fun prepareWrite(arguments: JsonObject, tool: String): String {
        if (tool != "calendar_event_save") return "Action inconnue."
        val params = buildJsonObject {
            listOf(
                "calendar", "uid", "title", "start_date", "start_time", "end_date", "end_time",
                "location", "description", "categories", "visibility", "contact_id",
                "recurrence_type", "recurrence_interval", "recurrence_week_days",
                "recurrence_bymonthday", "recurrence_block_end",
            ).forEach { key -> arguments.string(key).takeIf(String::isNotBlank)?.let { put(key, it) } }
            (arguments["extra"] as? JsonObject)?.let { put("extra", it) }
        }
        val uid = arguments.string("uid")
        // Without a uid the call is a creation and needs title and start_date. With a uid, any
        // subset of fields counts as a modification.
        if (uid.isBlank() && (params.string("title").isBlank() || params.string("start_date").isBlank())) {
            throw IllegalArgumentException("Pour créer un événement, précise au moins title et start_date (AAAA-MM-JJ).")
        }
        val action = if (uid.isBlank()) "Création" else "Modification"
        // The label falls back to the uid, and trim removes the trailing space when start_time is
        // empty.
        val label = params.string("title").ifBlank { uid }
        val date = "${params.string("start_date")} ${params.string("start_time")}".trim()
        return preview(tool, params, "$action : $label $date")
    }

    private suspend fun prepareDelete(arguments: JsonObject): String {
        val uid = arguments.string("uid")
        if (uid.isBlank()) throw IllegalArgumentException("Précise l'uid de l'événement à supprimer.")
        // A deletion sends only the uid and an optional calendar.
        val params = buildJsonObject {
            put("uid", uid)
            arguments.string("calendar").takeIf(String::isNotBlank)?.let { put("calendar", it) }
        }
        return preview("calendar_event_delete", params, "Suppression de $uid")
    }

    private suspend fun prepareAttendees(arguments: JsonObject): String {
        val uid = arguments.string("uid")
        val action = arguments.string("attendee_action").lowercase().trim()
        val contact = arguments.string("contact_id")
        // The checks run in the order uid, attendee_action, contact_id, and the first one that
        // fails supplies the message.
        if (uid.isBlank()) throw IllegalArgumentException("Précise l'uid de l'événement.")
        if (action !in setOf("add", "update", "remove")) {
            throw IllegalArgumentException("attendee_action doit valoir add, update ou remove.")
        }
        if (contact.isBlank()) throw IllegalArgumentException("Précise contact_id du participant.")
        val params = buildJsonObject {
            put("uid", uid); put("action", action); put("contact_id", contact)
            arguments.string("calendar").takeIf(String::isNotBlank)?.let { put("calendar", it) }
            arguments.string("role").takeIf(String::isNotBlank)?.let { put("role", it) }
            arguments.string("status").takeIf(String::isNotBlank)?.let { put("status", it) }
        }
        return preview("calendar_attendees", params, "Participant $action $contact sur $uid")
    }

    // The dry-run copy is sent first and pending is set only afterwards. If the preview call
    // throws, any earlier staged write stays as it was. The text returned tells the model to get
    // an explicit yes.
    private suspend fun preview(tool: String, arguments: JsonObject, summary: String): String {
        val dryRun = buildJsonObject {
            arguments.forEach { (key, value) -> put(key, value) }
            put("dry_run", true)
        }
        val report = mcp(tool, dryRun)
        pending = Pending(tool, arguments, summary, clock())
        return "Aucune écriture effectuée. Aperçu du serveur :\n$report\n$summary. Demande à l'utilisateur de confirmer explicitement, puis appelle confirm s'il répond oui ; appelle cancel s'il refuse."
    }

    private suspend fun confirmPending(): String {
        val active = pending ?: return "Aucune écriture en attente. Prépare d'abord save, delete ou attendees."
        // The slot is cleared before the checks, so an expired confirm or one without a yes still
        // consumes the staged write, and a new preview is needed.
        pending = null
        if (clock() - active.at > CONFIRMATION_TTL_MILLIS) return "La demande de confirmation a expiré. Recommence l'opération."
        // The yes is read from the user's own current message, not from the model's decision to
        // call confirm.
        if (!isExplicitConfirmation(currentUserMessage())) {
            return "Confirmation explicite requise : demande à l'utilisateur de répondre oui avant d'écrire."
        }
        val result = mcp(active.tool, active.arguments)
        return "Écriture confirmée dans l'agenda : ${active.summary}.\n$result"
    }

    // The application is read and trimmed on every call, and a blank value throws before anything
    // is sent. It is put last, so it overrides any argument of the same name.
    private suspend fun mcp(tool: String, arguments: JsonObject): String {
        val selectedApplication = application().trim()
        if (selectedApplication.isBlank()) {
            throw IllegalArgumentException("Choisis d'abord l'application Proappli dans les Réglages pour utiliser son agenda.")
        }
        val params = buildJsonObject {
            arguments.forEach { (key, value) -> put(key, value) }
            put("application", selectedApplication)
        }
        return call(tool, params)
    }

    // Matching is exact or by prefix followed by a space, so "ouiii" does not count. "d accord"
    // and "vas y" match as prefixes. Example: "Oui, vas-y !" normalizes to "oui vas y" and is
    // accepted.
    private fun isExplicitConfirmation(message: String): Boolean {
        val text = normalize(message)
        if (isExplicitRefusal(message)) return false
        return text == "oui" || text.startsWith("oui ") ||
            text == "je confirme" || text.startsWith("je confirme ") ||
            text == "confirme" || text.startsWith("d accord") ||
            text.startsWith("vas y") || text == "ok"
    }

    private fun isExplicitRefusal(message: String): Boolean {
        val text = normalize(message)
        return text == "non" || text.startsWith("non ") ||
            text == "annule" || text.startsWith("annule ")
    }

    // Lowercases the message and splits accented letters with NFD, then strips the combining
    // marks. Each run of characters that are neither letters nor digits becomes one space.
    // Example: "D'accord." becomes "d accord".
    private fun normalize(message: String): String =
        Normalizer.normalize(message.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    companion object {
        const val TOOL_NAME = "agenda_cloud"
        // 90 seconds, checked both in shouldPreloadFor and in confirmPending.
        private const val CONFIRMATION_TTL_MILLIS = 90_000L
    }
}

/** Accès texte (vide si absent) à un champ de l'objet d'arguments JSON. */
private fun JsonObject.string(key: String): String =
    this[key]?.jsonPrimitive?.contentOrNull ?: ""
