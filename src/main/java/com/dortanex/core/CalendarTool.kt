/*
 * Exposes the device calendar to a language model as a tool that adds an appointment, lists
 * upcoming ones, or lists the available calendars. The model sends JSON arguments to execute,
 * which picks a branch from the action field and always returns a French text reply for the model.
 * Adding an appointment reads the fields, resolves French day words and times into a local
 * date-time relative to the injected clock, rejects a start in the past, and then hands a request
 * to the host callback. The injected callbacks do all device access, and the outcome they report
 * chooses the reply.
 */
package com.dortanex.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Function tool Agenda/RDV : ajoute un rendez-vous dans l'agenda
 * Android, liste les prochains rendez-vous ou les agendas de l'appareil.
 * Le modèle pose lui-même les questions manquantes ; l'heure locale est
 * recalculée ici pour rattraper une date dans le passé.
 */
class CalendarTool(
    private val now: () -> LocalDateTime = { LocalDateTime.now() },
    private val onAddEvent: (CalendarRequest) -> AgendaOutcome,
    private val onListEvents: suspend () -> List<AgendaEntry>,
    private val onListCalendars: () -> List<CalendarInfo>,
    private val onPermissionNeeded: () -> Unit,
) : LlmTool {

    // Only action is required by the schema, so the other fields for ajouter are checked in
    // addEvent, which answers with instructions to ask the user rather than failing.
    override val spec = LlmToolSpec(
        TOOL_NAME,
        "Agenda Android de l'utilisateur : ajoute un rendez-vous (action=ajouter), " +
            "liste les prochains rendez-vous (action=consulter) ou les agendas " +
            "disponibles (action=agendas). AVANT d'ajouter, pose les questions " +
            "manquantes : titre, jour, heure de début ; lieu, durée et agenda " +
            "cible facultatifs. Le paramètre jour accepte les mots français " +
            "(aujourd'hui, demain, lundi, lundi prochain, dans 3 jours) ou une " +
            "date (14/03, 2026-03-14). Utilise ce tool dès que l'utilisateur " +
            "parle d'un rendez-vous, d'une réunion, d'un évènement à ne pas " +
            "oublier, ou demande ce qui l'attend dans l'agenda.",
        buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("action") {
                    put("type", "string")
                    put("enum", buildJsonArray { add("ajouter"); add("consulter"); add("agendas") })
                    put(
                        "description",
                        "ajouter : crée un rendez-vous ; consulter : lit les prochains " +
                            "rendez-vous ; agendas : liste les agendas de l'appareil",
                    )
                }
                putJsonObject("agenda") {
                    put("type", "string")
                    put("description", "Nom de l'agenda cible (facultatif ; action=agendas les liste)")
                }
                putJsonObject("titre") {
                    put("type", "string")
                    put("description", "Titre court du rendez-vous (action=ajouter)")
                }
                putJsonObject("jour") {
                    put("type", "string")
                    put(
                        "description",
                        "Jour : aujourd'hui, demain, lundi, lundi prochain, dans 3 jours, " +
                            "ou 14/03, 2026-03-14",
                    )
                }
                putJsonObject("heure") {
                    put("type", "string")
                    put("description", "Heure de début au format HH:MM (ex. 14:30)")
                }
                putJsonObject("lieu") {
                    put("type", "string")
                    put("description", "Lieu du rendez-vous (facultatif)")
                }
                putJsonObject("duree_minutes") {
                    put("type", "integer")
                    put("description", "Durée en minutes (facultatif, défaut 60)")
                }
            }
            putJsonArray("required") { add("action") }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // Malformed JSON, or JSON whose root is not an object, ends the call here with a fixed
        // message instead of an exception.
        val root = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }
            .getOrNull() ?: return "Paramètres illisibles."
        // A missing or null action reads as an empty string and falls to the unknown-action reply;
        // matching ignores case and surrounding spaces.
        return when (string(root, "action").lowercase().trim()) {
            "consulter" -> listEvents()
            "ajouter" -> addEvent(root)
            "agendas" -> listCalendars()
            else -> "Action inconnue : choisis ajouter, consulter ou agendas."
        }
    }

    private fun listCalendars(): String {
        val agendas = onListCalendars()
        // An empty list cannot be told apart from a refused permission here, so the reply covers
        // both.
        if (agendas.isEmpty()) {
            return "Aucun agenda accessible sur l'appareil (ou autorisation refusée). " +
                "Dis-le à l'utilisateur."
        }
        return buildString {
            append("Agendas de l'appareil :\n")
            agendas.forEach { append("- ").append(it.nom).append('\n') }
            append(
                "L'utilisateur peut préciser l'un de ces noms dans le paramètre " +
                    "agenda pour y créer ses rendez-vous ; sinon l'agenda par défaut " +
                    "est utilisé.",
            )
        }
    }

    // Entries are written in the order the callback returns them; nothing is sorted here.
    private suspend fun listEvents(): String {
        val entries = onListEvents()
        if (entries.isEmpty()) {
            return "Aucun rendez-vous à venir dans l'agenda de l'appareil " +
                "(au moins pour les prochains jours). Dis-le simplement à l'utilisateur."
        }
        return buildString {
            append("Rendez-vous à venir dans l'agenda de l'utilisateur :\n")
            entries.forEachIndexed { i, e ->
                append("${i + 1}. ").append(e.titre).append(" — ").append(e.debutLisible)
                // Agenda and place are appended only when non-null, giving for example "1.
                // Dentiste — demain 14:30 [agenda : Perso], lieu : Gare".
                e.agenda?.let { append(" [agenda : ").append(it).append(']') }
                e.lieu?.let { append(", lieu : ").append(it) }
                append('\n')
            }
            append(
                "Présente-les en français, du plus proche au plus lointain, en " +
                    "précisant par exemple « demain à 14 h 30 », et cite l'agenda " +
                    "quand il y en a plusieurs.",
            )
        }
    }

    private fun addEvent(root: JsonObject): String {
        // The checks run in order title, day, hour, so the model learns of only one missing field
        // per call.
        val titre = string(root, "titre").takeIf { it.isNotBlank() }
            ?: return "Il manque le titre du rendez-vous : demande-le à l'utilisateur avant d'appeler."
        val jour = string(root, "jour").takeIf { it.isNotBlank() }
            ?: return "Il manque le jour : demande-le à l'utilisateur (aujourd'hui, demain, lundi prochain…)."
        val heure = string(root, "heure").takeIf { it.isNotBlank() }
            ?: return "Il manque l'heure de début : demande-la à l'utilisateur (ex. 14:30)."

        // Parsing happens only after all three fields are present, so an unreadable day is
        // reported before the hour is checked.
        val date = parseJour(jour)
            ?: return "Jour non reconnu : « $jour ». Redemande à l'utilisateur, ou propose-lui " +
                "des formulations comme demain, lundi prochain, 14/03."
        val time = parseHeure(heure)
            ?: return "Heure non reconnue : « $heure ». Format attendu HH:MM, ex. 14:30."

        val debut = date.atTime(time)
        // The comparison is strict, so a start equal to the current instant is accepted; the clock
        // is read again for the message, so the shown time may differ slightly.
        if (debut.isBefore(now())) {
            return "La demande situe le rendez-vous dans le passé (" +
                "$jour à $heure, or nous sommes le ${
                    now().format(NOW_FORMAT)
                }). Redemande le jour à l'utilisateur."
        }

        // A missing or non-integer value gives 60; values are clamped to 5..1440, so 2 becomes 5
        // and 2000 becomes 1440.
        val duree = intOr(root, "duree_minutes", 60).coerceIn(5, 24 * 60)
        val lieu = string(root, "lieu").takeIf { it.isNotBlank() }
        val agenda = string(root, "agenda").takeIf { it.isNotBlank() }
        // Début transmis en secondes epoch, dans le fuseau de l'appareil
        val request = CalendarRequest(
            titre,
            debut.atZone(ZoneId.systemDefault()).toEpochSecond(),
            duree,
            lieu,
            agenda,
        )
        // The callback's outcome alone decides the reply; each branch tells the model what to say
        // next.
        return when (onAddEvent(request)) {
            AgendaOutcome.ADDED -> buildString {
                append("Rendez-vous enregistré dans l'agenda : « ").append(titre)
                append(" » le ").append(debut.format(LISIBLE))
                lieu?.let { append(" à ").append(it) }
                append(". Confirme brièvement à l'utilisateur, avec la date et l'heure.")
            }
            AgendaOutcome.OPENED_NATIVE -> {
                val moment = debut.format(LISIBLE)
                buildString {
                    append("L'application Agenda de l'appareil vient de s'ouvrir ")
                    append("avec le rendez-vous « ").append(titre).append(" » ")
                    append("pré-rempli (").append(moment)
                    lieu?.let { append(", lieu : ").append(it) }
                    append("). Dis à l'utilisateur qu'il n'a plus qu'à vérifier ")
                    append("et à enregistrer dans son application Agenda.")
                }
            }
            AgendaOutcome.NEEDS_PERMISSION -> {
                // Only the permission request is triggered here; the event is not retried, and the
                // model is told to ask again after approval.
                onPermissionNeeded()
                "L'autorisation d'accès à l'agenda vient d'être demandée à l'utilisateur. " +
                    "S'il l'accepte, redemande l'ajout du rendez-vous ; s'il refuse, il pourra " +
                    "l'ajouter à la main."
            }
            AgendaOutcome.CALENDAR_NOT_FOUND -> {
                // The calendar list is fetched again so the model can offer real names; when it is
                // empty the list sentence is left out.
                val disponibles = onListCalendars().joinToString(", ") { it.nom }
                buildString {
                    append("Aucun agenda nommé « ").append(agenda).append(" » sur l'appareil.")
                    if (disponibles.isNotBlank()) {
                        append(" Agendas disponibles : ").append(disponibles).append('.')
                    }
                    append(" Propose à l'utilisateur d'en choisir un, ou réessaie sans ")
                    append("le paramètre agenda.")
                }
            }
            AgendaOutcome.NO_CALENDAR ->
                "Aucun agenda exploitable sur l'appareil. Propose à l'utilisateur de créer " +
                    "son rendez-vous depuis son application Agenda."
            AgendaOutcome.ERROR ->
                "L'écriture dans l'agenda a échoué. Propose à l'utilisateur de vérifier son " +
                    "application Agenda, ou de créer le rendez-vous à la main."
        }
    }

    // ---- résolution des dates/heures françaises ----

    /** @return la date qualifiée par [brut], ou null si non reconnue. */
    fun parseJour(brut: String): LocalDate? {
        // Text is lowercased so "Demain" matches, and matching uses contains, so "demain matin"
        // also works; the "aujourd" prefix accepts either apostrophe form.
        val texte = brut.trim().lowercase()
        val today = now().toLocalDate()
        return when {
            texte.contains("aujourd") -> today
            // This test must come before the plain "demain" one, since "après-demain" contains
            // "demain" and would otherwise resolve to tomorrow.
            texte.contains("apres-demain") || texte.contains("après-demain") -> today.plusDays(2)
            texte.contains("demain") -> today.plusDays(1)
            // Only the first run of digits counts: "dans 3 jours" gives today + 3, "dans 2
            // semaines" today + 14 days, "dans 1 mois" a month on. With no digit at all the result
            // is null.
            texte.startsWith("dans ") ->
                Regex("(\\d+)").find(texte)?.groupValues?.get(1)?.toLongOrNull()
                    ?.let { if ("semaine" in texte) today.plusWeeks(it) else if ("mois" in texte) today.plusMonths(it) else today.plusDays(it) }
            else -> {
                // Weekdays are tried in map order and the first one found in the text wins.
                val jourSemaine = mapOf(
                    "lundi" to DayOfWeek.MONDAY,
                    "mardi" to DayOfWeek.TUESDAY,
                    "mercredi" to DayOfWeek.WEDNESDAY,
                    "jeudi" to DayOfWeek.THURSDAY,
                    "vendredi" to DayOfWeek.FRIDAY,
                    "samedi" to DayOfWeek.SATURDAY,
                    "dimanche" to DayOfWeek.SUNDAY,
                ).entries.firstOrNull { texte.contains(it.key) }

                when {
                    // "X prochain" ou simplement le prochain X dans la semaine
                    jourSemaine != null -> today.with(TemporalAdjusters.next(jourSemaine.value))
                    else -> parseDate(texte)
                }
            }
        }
    }

    /** @return la date numérique de [texte] (2026-03-14 ou 14/03), ou null. */
    private fun parseDate(texte: String): LocalDate? {
        // An ISO-like date is tried first; if it is found but impossible, such as month 13, the
        // result is null and the day/month form is not tried.
        Regex("(\\d{4})-(\\d{2})-(\\d{2})").find(texte)?.let { m ->
            return runCatching {
                LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
            }.getOrNull()
        }
        // Day comes first, then month: "14/03" means 14 March, and "14/03/2027" takes its explicit
        // year.
        val dm = Regex("(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}))?").find(texte) ?: return null
        // The unmatched optional year group yields an empty string, which takeIf turns into null
        // so the current year is used; a date already past this year is not moved ahead, and
        // addEvent then reports it as past.
        val annee = dm.groupValues.getOrNull(3)?.takeIf { it.isNotBlank() }?.toInt()
            ?: now().year
        return runCatching {
            LocalDate.of(annee, dm.groupValues[2].toInt(), dm.groupValues[1].toInt())
        }.getOrNull()
    }

    /** @return l'heure de [brut] (14:30, 14h30, 14h), ou null. */
    private fun parseHeure(brut: String): LocalTime? {
        // The first pattern needs two minute digits and is not anchored, so "le 14h30" and "14:30"
        // both match; an out-of-range value like 25:00 makes LocalTime.of throw and gives null.
        Regex("(\\d{1,2})[:h](\\d{2})").find(brut)?.let { m ->
            return runCatching {
                LocalTime.of(m.groupValues[1].toInt(), m.groupValues[2].toInt())
            }.getOrNull()
        }
        // This fallback accepts a bare hour at the start, like "14h" or "9 h"; "9h5" fails both
        // patterns because no word boundary follows the h.
        val h = Regex("^(\\d{1,2})\\s*h\\b").find(brut.trim()) ?: return null
        return runCatching { LocalTime.of(h.groupValues[1].toInt(), 0) }.getOrNull()
    }

    // A missing key or a JSON null both give an empty string, which is why callers test with
    // isNotBlank.
    private fun string(obj: JsonObject, key: String): String =
        obj[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    // Any value without an integer reading, such as 90.5, falls back to the default.
    private fun intOr(obj: JsonObject, key: String, defaut: Int): Int =
        obj[key]?.jsonPrimitive?.intOrNull ?: defaut

    // TOOL_NAME names the tool in its spec; both formatters use the default locale for day and
    // month names, and only the past-date message includes the year.
    companion object {
        const val TOOL_NAME = "agenda"
        private val LISIBLE: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM 'à' HH:mm")
        private val NOW_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy 'à' HH:mm")
    }
}
