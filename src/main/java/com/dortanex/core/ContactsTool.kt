/*
 * Exposes the app's local contacts to a language-model tool call: `execute` parses the JSON
 * arguments, dispatches on `action`, runs each database call on the IO dispatcher and returns
 * French text for the model. Search, list and homonym results, plus a newly created contact, are
 * remembered as a numbered selection of up to five uids that stays valid for ten minutes, so later
 * get, update and delete calls can refer to a contact by number. Deletion takes two calls: the
 * first records a pending uid, and a later call confirmed by a new user message within 90 seconds
 * deletes it. Any other action, and `shouldPreloadFor` on an unrelated question, drops that
 * pending state. Creating a contact whose name matches an existing one is refused until the user
 * says it is another person, and `onChanged` runs after each successful write.
 */
package com.dortanex.core

import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * `database` is called again for each use rather than held. `currentUserMessage` supplies the
 * latest user text that confirmations and homonym answers are read from, and `onChanged` runs
 * after a create, update or delete succeeds.
 */
class ContactsTool(
    private val database: () -> ApplicationDatabase,
    private val currentUserMessage: () -> String = { "" },
    private val onChanged: () -> Unit = {},
) : LlmTool, PendingSkillFollowUp {
    // `numero` is declared as an integer, but it is read through `valueOrNull`, whose primitive
    // content turns 3 into "3" for `toIntOrNull`; `execute` also reads an undeclared `uid` key.
    override val spec: LlmToolSpec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Gère les contacts locaux de l'application. Actions : search (nom, entreprise, e-mail, téléphone ou étiquette), list, get (fiche complète), list_tags, create, update, delete. Les résultats sont numérotés, 5 au maximum : pour get/update/delete, donne le numero du contact (fais d'abord search si besoin). Une suppression exige une confirmation explicite de l'utilisateur.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("action") {
                    put("type", "string")
                    put("enum", buildJsonArray {
                        add("search")
                        add("list")
                        add("get")
                        add("list_tags")
                        add("create")
                        add("update")
                        add("delete")
                    })
                }
                putJsonObject("query") {
                    put("type", "string")
                    put("description", "Texte à chercher, requis pour search.")
                }
                putJsonObject("numero") {
                    put("type", "integer")
                    put("description", "Numéro dans la dernière liste, pour get/update/delete; peut être omis pour confirmer une suppression en attente.")
                }
                CONTACT_FIELDS.forEach { name ->
                    putJsonObject(name) { put("type", "string") }
                }
                putJsonObject("tags") {
                    put("type", "array")
                    putJsonObject("items") { put("type", "string") }
                    put("description", "Étiquettes du contact, par exemple Perso, Pro, famille.")
                }
            }
            putJsonArray("required") { add("action") }
        },
    )

    // Pending deletion state, written by `deleteContact` and read by `shouldPreloadFor`; a pending
    // entry counts only while `pendingDeleteAt` is under 90 s old.
    @Volatile private var pendingDeleteUid: String? = null
    @Volatile private var pendingDeleteAt = 0L
    @Volatile private var pendingDeleteMessage = ""  // message déjà servi
    // Set when `create` reports a duplicate: the sorted name key and the user message that was
    // current at that moment.
    @Volatile private var pendingHomonym: Pair<String, String>? = null  // (identité, message déjà servi)
    // Uids in the order they were shown to the user, so numero n maps to index n - 1.
    @Volatile private var selection: List<String> = emptyList()
    @Volatile private var selectionAt = 0L
    // Returns null unless the whole normalized message is a request to list contacts. For example,
    // "Peux-tu me donner la liste de mes contacts ?" becomes "peux tu me donner la liste de mes
    // contacts", which matches.
    suspend fun directAnswer(message: String): String? {
        if (!LIST_REQUEST.matches(normalizeConfirmation(message))) return null
        clearPendingDelete()
        return listAnswer()
    }

    // Counts all contacts but fetches only the first five. With 12 stored, it answers "Vous avez
    // 12 contacts. En voici 5 :" followed by the five numbered names.
    private suspend fun listAnswer(): String {
        val (total, contacts) = withContext(Dispatchers.IO) {
            database().count() to database().list(PAGE_SIZE)
        }
        remember(contacts)
        return when {
            contacts.isEmpty() -> "Aucun contact enregistré."
            total > contacts.size -> "Vous avez $total contacts. En voici ${contacts.size} :\n" +
                numbered(contacts) +
                "\nDonnez un nom, une entreprise ou une étiquette pour préciser."
            total == 1L -> "Vous avez 1 contact :\n${numbered(contacts)}"
            else -> "Vous avez $total contacts :\n${numbered(contacts)}"
        }
    }

    private fun numbered(contacts: List<ContactRecord>): String =
        contacts.mapIndexed { index, contact ->
            "${index + 1}. ${contact.displayName}"
        }.joinToString("\n")

    private fun remember(contacts: List<ContactRecord>) {
        selection = contacts.map { it.uid }
        selectionAt = System.currentTimeMillis()
    }

    // After ten minutes the numbers shown earlier resolve to nothing, so a stale "numéro 2" cannot
    // hit a contact that is no longer on screen.
    private fun currentSelection(): List<String> =
        if (System.currentTimeMillis() - selectionAt > SELECTION_TTL_MILLIS) emptyList()
        else selection

    // Uses `numero`, or `uid` when `numero` is blank. An integer token is a 1-based index: with
    // selection [a, b, c], "2" gives b and "7" gives null. Otherwise it returns the uid. With no
    // uid, a one-entry selection is used if `allowDefault` is set, and "" is returned otherwise.
    private fun targetUid(raw: String?, fallbackUid: String?, allowDefault: Boolean): String? {
        val uid = fallbackUid?.trim().orEmpty()
        val token = raw?.trim().orEmpty().ifBlank { uid }
        token.toIntOrNull()?.let { number ->
            return currentSelection().getOrNull(number - 1)
        }
        return uid.ifBlank {
            currentSelection().singleOrNull().takeIf { allowDefault }.orEmpty()
        }
    }
    // Answers true only for an unexpired pending deletion when the question is a confirmation or a
    // refusal, and a refusal also clears it. An expired entry, or any other question, clears the
    // pending deletion and answers false.
    override fun shouldPreloadFor(question: String): Boolean {
        if (pendingDeleteUid == null) return false
        if (System.currentTimeMillis() - pendingDeleteAt > DELETE_CONFIRMATION_TTL_MILLIS) {
            clearPendingDelete()
            return false
        }
        return when {
            isExplicitConfirmation(question) -> true   // oui/ok/d'accord/...
            isExplicitRefusal(question) -> {
                clearPendingDelete()
                true
            }
            else -> {
                // Toute autre question renonce à la suppression en attente.
                clearPendingDelete()
                false
            }
        }
    }

    // Malformed JSON, or JSON that is not an object, makes `jsonObject` throw inside
    // `runCatching`, which produces the fixed error text.
    override suspend fun execute(argumentsJson: String): String {
        val arguments = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrElse {
            return "Arguments de contacts invalides."
        }
        val action = arguments.valueOrNull("action")?.lowercase()
        // A confirmation must therefore come on the very next contacts action; a search in between
        // abandons the pending deletion.
        if (action != "delete") clearPendingDelete()

        return when (action) {
            "search" -> {
                val query = arguments.valueOrNull("query")?.trim().orEmpty()
                if (query.isBlank()) return "Précise un nom, une entreprise, un e-mail ou un téléphone à chercher."
                // Fetches up to `MAX_COUNTED` rows so it can report a count, but keeps only five.
                // With 8 found it answers "8 résultats, voici les 5 premiers"; with 500 found, the
                // limit itself, it answers "plus de 500".
                val found = withContext(Dispatchers.IO) { database().search(query, MAX_COUNTED) }
                val contacts = found.take(PAGE_SIZE)
                remember(contacts)
                when {
                    found.isEmpty() -> "Aucun contact ne correspond à « $query »."
                    found.size == 1 -> "1 résultat, numéro 1 : ${renderOne(found.single())}"
                    found.size > contacts.size ->
                        "${if (found.size >= MAX_COUNTED) "plus de $MAX_COUNTED" else found.size.toString()} résultats, voici les ${contacts.size} premiers :\n" +
                            numbered(contacts) +
                            "\nDemande à l'utilisateur de préciser."
                    else -> "${found.size} résultats :\n" + numbered(contacts)
                }
            }
            "list" -> listAnswer()
            "get" -> {
                // With no number and a one-contact selection, such as just after a create, the
                // lookup falls back to that contact.
                val uid = targetUid(
                    raw = arguments.valueOrNull("numero"),
                    fallbackUid = arguments.valueOrNull("uid"),
                    allowDefault = true,
                ).orEmpty().ifBlank {
                    return UNKNOWN_TARGET
                }
                val contact = withContext(Dispatchers.IO) { database().get(uid) } ?: return UNKNOWN_TARGET
                renderOne(contact)
            }
            "list_tags" -> {
                // Returns at most `MAX_TAGS` tags.
                val tags = withContext(Dispatchers.IO) { database().rememberedContactTags(MAX_TAGS) }
                if (tags.isEmpty()) "Aucune étiquette mémorisée."
                else "Étiquettes mémorisées : " + tags.joinToString(", ")
            }
            "create" -> create(arguments)
            "update" -> {
                val uid = targetUid(
                    raw = arguments.valueOrNull("numero"),
                    fallbackUid = arguments.valueOrNull("uid"),
                    allowDefault = true,
                )
                if (uid.isNullOrBlank()) return UNKNOWN_TARGET
                val current = withContext(Dispatchers.IO) { database().get(uid) } ?: return "Contact introuvable. Recherche d'abord le contact demandé."
                // Only keys present in the arguments change a field. A present key whose value is
                // JSON null yields "" and clears the field, and `tags` replaces the whole list.
                val updated = current.copy(
                    civilite = arguments.patched("civilite", current.civilite),
                    nom = arguments.patched("nom", current.nom),
                    prenom = arguments.patched("prenom", current.prenom),
                    entreprise = arguments.patched("entreprise", current.entreprise),
                    type = arguments.patched("type", current.type),
                    rue = arguments.patched("rue", current.rue),
                    codepostal = arguments.patched("codepostal", current.codepostal),
                    ville = arguments.patched("ville", current.ville),
                    code_pays = arguments.patched("code_pays", current.code_pays),
                    complement_adresse = arguments.patched("complement_adresse", current.complement_adresse),
                    email = arguments.patched("email", current.email),
                    notes = arguments.patched("notes", current.notes),
                    tel_mobile = arguments.patched("tel_mobile", current.tel_mobile),
                    tel_fixe = arguments.patched("tel_fixe", current.tel_fixe),
                    tags = if (arguments.containsKey("tags")) arguments.tagValues("tags") else current.tags,
                )
                // Relies on the structural equality of the `copy`-able record, so a patch that
                // resends the current values writes nothing.
                if (updated == current) return "Aucune modification n'a été fournie."
                val changed = withContext(Dispatchers.IO) { database().update(updated) }
                // A false result from `update` is answered as a stale contact, and `onChanged` is
                // skipped.
                if (!changed) return "Le contact a changé ; relance la recherche."
                onChanged()
                "Contact modifié. ${renderOne(updated)}"
            }
            "delete" -> {
                // While a deletion is pending, an omitted number returns "" instead of the single
                // selected contact, so `deleteContact` falls back to the pending uid. The `?:`
                // only fires when a number fails to resolve.
                val uid = targetUid(
                    raw = arguments.valueOrNull("numero"),
                    fallbackUid = arguments.valueOrNull("uid"),
                    allowDefault = pendingDeleteUid == null,
                ) ?: return UNKNOWN_TARGET
                deleteContact(uid)
            }
            else -> "Précise une action : search, list, get, create, update ou delete."
        }
    }

    private fun JsonObject.valueOrNull(name: String): String? =
        this[name]?.jsonPrimitive?.contentOrNull

    // Creates a contact unless a contact with the same name key exists and the user has not
    // answered that it is another person.
    private suspend fun create(arguments: JsonObject): String {
        val contact = contactFrom(arguments)
        // A null key, when there are fewer than two name tokens, skips the duplicate check
        // entirely.
        val identity = nameKey(contact.prenom, contact.nom)
        val message = currentUserMessage()
        if (identity != null) {
            // Searches on "prenom nom" and then keeps only rows with the same sorted key.
            val twins = withContext(Dispatchers.IO) {
                database().search("${contact.prenom} ${contact.nom}", MAX_COUNTED)
            }.filter { nameKey(it.prenom, it.nom) == identity }
            // Requires the same identity, a user message newer than the one that triggered the
            // warning, and an "other person" phrase. For example, "C'est une autre personne"
            // normalizes to "c est une autre personne", which matches.
            val confirmedOther = pendingHomonym?.let { (pendingIdentity, priorMessage) ->
                pendingIdentity == identity && priorMessage != message &&
                    OTHER_PERSON.containsMatchIn(normalizeConfirmation(message))
            } == true
            if (twins.isNotEmpty() && !confirmedOther) {
                // The duplicates become the selection, so an "update numéro 1" can complete the
                // existing record.
                pendingHomonym = identity to message
                val contacts = twins.take(PAGE_SIZE)
                remember(contacts)
                val fiches = contacts.mapIndexed { index, contact ->
                    "${index + 1}. ${renderOne(contact)}"
                }.joinToString("\n")
                return "Aucun contact créé : cette fiche existe déjà.\n" +
                    fiches +
                    "\nDemande à l'utilisateur : compléter cette fiche (update), ou est-ce une autre personne (il doit répondre « autre personne ») ?"
            }
        }
        // Cleared before saving, so one "autre personne" answer covers a single creation.
        pendingHomonym = null
        val saved = try {
            withContext(Dispatchers.IO) { database().create(contact) }
        } catch (error: IllegalArgumentException) {
            return error.message ?: "Le contact est incomplet."
        }
        onChanged()
        // The new contact becomes number 1 and the sole selection.
        remember(listOf(saved))
        return "Contact créé, numéro 1 : ${renderOne(saved)}"
    }

    // Sorting makes the key independent of field order and of which field holds which name.
    // "Jean-Pierre" / "Dupont" and "Dupont" / "Jean Pierre" both give "dupont jean pierre".
    private fun nameKey(first: String, last: String): String? {
        val tokens = normalizeConfirmation("$first $last").split(' ').filter { it.isNotBlank() }
        return if (tokens.size < 2) null else tokens.sorted().joinToString(" ")
    }

    private suspend fun deleteContact(requestedUid: String): String {
        val now = System.currentTimeMillis()
        // A pending uid older than 90 s is ignored.
        val pendingUid = pendingDeleteUid?.takeIf { now - pendingDeleteAt <= DELETE_CONFIRMATION_TTL_MILLIS }
        val uid = requestedUid.trim().ifBlank { pendingUid.orEmpty() }
        if (uid.isBlank()) return UNKNOWN_TARGET
        val contact = withContext(Dispatchers.IO) { database().get(uid) } ?: return "Contact introuvable. Recherche-le avant de le supprimer."

        // A refusal only cancels when it concerns the pending contact.
        if (pendingUid == uid && isExplicitRefusal(currentUserMessage())) {
            clearPendingDelete()
            return "Suppression annulée. Le contact est conservé."
        }
        // A deletion needs two calls. The first records the uid, its time and the user message. The
        // second, for the same uid within 90 s and with a later, confirming user message, deletes.
        // Naming a different uid restarts the wait on that contact.
        val message = currentUserMessage()
        // When the same user message arrives a second time, for instance from a repeated call in
        // one turn, the request is re-recorded and the 90 s window restarts instead of deleting.
        if (pendingUid != uid || message == pendingDeleteMessage || !isExplicitConfirmation(message)) {
            pendingDeleteUid = uid
            pendingDeleteAt = now
            pendingDeleteMessage = message
            return "Aucune suppression effectuée. Demande à l'utilisateur de confirmer explicitement la suppression de ${contact.displayName} en répondant oui."
        }

        // Cleared before deleting, so this confirmation cannot be spent twice.
        clearPendingDelete()
        val deleted = withContext(Dispatchers.IO) { database().delete(uid) }
        if (deleted) onChanged()
        return if (deleted) "Contact ${contact.displayName} supprimé."
        else "Le contact a déjà été supprimé ou modifié."
    }

    // Refusal wins over confirmation. "Oui, vas-y !" gives "oui vas y", which passes through "oui
    // ". "ok" and "confirme" must stand alone, so "ok merci" fails.
    private fun isExplicitConfirmation(message: String): Boolean {
        val candidate = normalizeConfirmation(message)
        if (isExplicitRefusal(message)) return false
        return candidate == "oui" ||
            candidate.startsWith("oui ") ||
            candidate == "je confirme" ||
            candidate.startsWith("je confirme ") ||
            candidate == "confirme" ||
            candidate.startsWith("d accord") ||
            candidate.startsWith("vas y") ||
            candidate == "ok"
    }

    // The trailing space in "non " keeps words such as "nonobstant" from counting as a refusal.
    private fun isExplicitRefusal(message: String): Boolean {
        val candidate = normalizeConfirmation(message)
        return candidate == "non" ||
            candidate.startsWith("non ") ||
            candidate == "annule" ||
            candidate.startsWith("annule ")
    }

    // Lowercases the text, and NFD splits accented letters into a base letter plus combining
    // marks, which are then removed. Each run of non-letters and non-digits becomes one space, so
    // "S'il te plaît" becomes "s il te plait".
    private fun normalizeConfirmation(message: String): String =
        Normalizer.normalize(message.lowercase(), Normalizer.Form.NFD)
            .replace(DIACRITICS, "")
            .replace(NON_WORD, " ")
            .trim()

    // `pendingDeleteMessage` is kept; it is only compared when a pending uid matches.
    private fun clearPendingDelete() {
        pendingDeleteUid = null
        pendingDeleteAt = 0L
    }

    // Missing or null fields become "", and missing tags become an empty list.
    private fun contactFrom(arguments: JsonObject): ContactRecord = ContactRecord(
        civilite = arguments.value("civilite"),
        nom = arguments.value("nom"),
        prenom = arguments.value("prenom"),
        entreprise = arguments.value("entreprise"),
        type = arguments.value("type"),
        rue = arguments.value("rue"),
        codepostal = arguments.value("codepostal"),
        ville = arguments.value("ville"),
        code_pays = arguments.value("code_pays"),
        complement_adresse = arguments.value("complement_adresse"),
        email = arguments.value("email"),
        notes = arguments.value("notes"),
        tel_mobile = arguments.value("tel_mobile"),
        tel_fixe = arguments.value("tel_fixe"),
        tags = arguments.tagValues("tags"),
    )

    // Trims each tag and drops null and blank entries; a missing key yields an empty list.
    private fun JsonObject.tagValues(name: String): List<String> =
        this[name]?.jsonArray?.mapNotNull { element ->
            element.jsonPrimitive.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
        }.orEmpty()

    // Presence of the key decides the result, not its value.
    private fun JsonObject.patched(name: String, current: String): String =
        if (containsKey(name)) value(name) else current

    private fun JsonObject.value(name: String): String = this[name]?.jsonPrimitive?.contentOrNull.orEmpty()

    // Appends the non-blank fields after the display name, separated by " · ". The address parts
    // are joined like "3 rue X, 75001 Paris, FR", and notes are cut to 240 characters.
    private fun renderOne(contact: ContactRecord): String {
        val builder = StringBuilder(contact.displayName)
        if (contact.civilite.isNotBlank()) builder.append(" · ").append(contact.civilite)
        if (contact.entreprise.isNotBlank()) builder.append(" · ").append(contact.entreprise)
        if (contact.type.isNotBlank()) builder.append(" · ").append(contact.type)
        if (contact.email.isNotBlank()) builder.append(" · ").append(contact.email)
        if (contact.tel_mobile.isNotBlank()) builder.append(" · mobile ").append(contact.tel_mobile)
        if (contact.tel_fixe.isNotBlank()) builder.append(" · fixe ").append(contact.tel_fixe)
        if (contact.tags.isNotEmpty()) builder.append(" · étiquettes ").append(contact.tags.joinToString(", "))
        val address = listOf(
            contact.rue,
            contact.complement_adresse,
            listOf(contact.codepostal, contact.ville).filter(String::isNotBlank).joinToString(" "),
            contact.code_pays,
        ).filter(String::isNotBlank).joinToString(", ")
        if (address.isNotBlank()) builder.append(" · ").append(address)
        if (contact.notes.isNotBlank()) builder.append(" · ").append(contact.notes.take(MAX_NOTES_CHARACTERS))
        return builder.toString()
    }

    companion object {
        const val TOOL_NAME = "contacts"
        private const val DELETE_CONFIRMATION_TTL_MILLIS = 90_000L
        /**
         * Serves both as the search row limit and as the threshold for the "plus de" wording.
         */
        private const val MAX_COUNTED = 500

        private const val UNKNOWN_TARGET =
            "Contact non identifié. Fais d'abord une recherche par nom, puis donne son numero."
        private const val MAX_TAGS = 20
        private const val MAX_NOTES_CHARACTERS = 240
        private const val PAGE_SIZE = 5
        /**
         * Ten minutes.
         */
        private const val SELECTION_TTL_MILLIS = 10 * 60_000L

        private val DIACRITICS = Regex("\\p{Mn}+")
        private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")
        /**
         * Applied to normalized text and must match the whole string. Every group except
         * "contacts" is optional, so "contacts" alone matches, and the unaccented "enregistres"
         * matches "enregistrés".
         */
        private val LIST_REQUEST = Regex(
            "(?:(?:alors|ok|bon) )?" +
                "(?:(?:peux tu|pourrais tu|tu peux|je veux|je voudrais|j aimerais) )?" +
                "(?:(?:me|moi) )?" +
                "(?:(?:donne|donner|affiche|afficher|montre|montrer|liste|lister|lis|lire|voir|avoir)(?: moi)? )?" +
                "(?:la liste )?(?:(?:de|des) )?(?:(?:tous|toutes) )?(?:(?:mes|les) )?" +
                "contacts(?: locaux| enregistres)?" +
                "(?: (?:s il te plait|stp|s il vous plait))?"
        )

        /**
         * Checked with `containsMatchIn`, so the phrase may appear anywhere in the reply.
         */
        private val OTHER_PERSON = Regex(
            "autre personne|c est (?:un|une) autre|pas la meme|homonyme|quand meme|nouvelle fiche"
        )
        /**
         * Each name becomes a string property in the tool schema.
         */
        private val CONTACT_FIELDS = listOf(
            "civilite", "nom", "prenom", "entreprise", "type", "rue", "codepostal",
            "ville", "code_pays", "complement_adresse", "email", "notes", "tel_mobile", "tel_fixe",
        )
    }
}
