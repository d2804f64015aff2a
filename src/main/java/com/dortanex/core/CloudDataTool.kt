/*
 * Runs a read-only, stateful tool that leads the user from choosing a Proappli application, to
 * finding a table by keyword, to searching or filtering its rows. Most actions reach the server
 * through the injected call function, using an operation name and JSON arguments, and turn its
 * JSON reply into short French text. A per-login Memory holds the app, the app list, pending table
 * candidates, the chosen table, its columns and the last criterion. It is kept in memoryCache and
 * written through saveState after each change. The expected order is apps or use_app, then tables,
 * then choose when several tables match, then search or filter, which first check that the
 * remembered table still exists.
 */
package com.dortanex.core

import java.text.Normalizer
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Gestion guidée des tables métier Proappli (lecture seule).
 */
class CloudDataTool(
    private val login: () -> String,
    private val call: suspend (operation: String, args: JsonObject) -> String,
    private val loadState: (String) -> String?,
    private val saveState: (String, String) -> Unit,
    private val clearState: (String) -> Unit,
    private val defaultApplication: () -> String? = { null },
    /** Faux tant qu'aucun compte cloud n'est configuré : execute répond alors
     *  par un message d'indisponibilité. */
    private val enabled: () -> Boolean = { true },
) : LlmTool, PendingSkillFollowUp {
    // Holds the Memory for one login only; memory() drops it when login() returns another value,
    // and @Volatile makes the latest write visible to other threads.
    @Volatile private var memoryCache: Memory? = null

    // Only action is required; every other property is optional and is checked inside the matching
    // branch of execute.
    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Recherche dans les tables de l'application Proappli (lecture seule). Parcours : apps pour lister les applications autorisées ; tables avec query « factures » pour trouver les tables par leur libellé ; choose pour choisir un numéro si plusieurs ; search avec query pour chercher du texte ; filter avec column/value pour affiner. Le choix de table et de l'application est mémorisé pour les tours suivants. Ne pas confondre avec fichiers_cloud (documents) ni avec une recherche web.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("action") {
                    put("type", "string")
                    putJsonArray("enum") {
                        // Keep this list in step with the when branches in execute, otherwise the
                        // model may be offered an action that falls into the "Action inconnue"
                        // branch.
                        listOf("apps", "use_app", "tables", "choose", "search", "filter", "status", "clear").forEach { add(it) }
                    }
                }
                putJsonObject("application") { put("type", "string"); put("description", "Nom de l'application Proappli (facultatif : sinon courante ou réglage)") }
                putJsonObject("query") { put("type", "string"); put("description", "Mot pour tables (ex. factures) ou texte pour search") }
                putJsonObject("choice") { put("type", "string"); put("description", "Numéro ou libellé de la table à choisir") }
                putJsonObject("column") { put("type", "string") }
                // Reuses OPS, the same set that the filter branch checks, so the schema and the
                // validation cannot drift apart.
                putJsonObject("op") { put("type", "string"); putJsonArray("enum") { OPS.forEach(::add) } }
                putJsonObject("value") { put("type", "string") }
                putJsonObject("limit") { put("type", "integer") }
            }
            putJsonArray("required") { add("action") }
        },
    )

    // Returns a text reply for each outcome. Exceptions are turned into messages, except
    // cancellation, which is rethrown.
    override suspend fun execute(argumentsJson: String): String {
        if (!enabled()) return "Aucun compte Proappli configuré : les données cloud ne sont pas disponibles. Le reste de l'assistant fonctionne normalement."
        // Invalid JSON, or JSON whose root is not an object, yields null and the fixed reply.
        val json = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }.getOrNull()
            ?: return "Arguments illisibles."
        // A missing action becomes an empty string and reaches the else branch.
        val action = json.string("action").lowercase().trim()
        // Loaded once per call; the helpers mutate this same instance and then persist it.
        val memory = memory()
        try {
        when (action) {
            "apps" -> {
                val apps = refreshApps(memory)
                return "Applications autorisées :\n${numbered(apps)}"
            }
            "use_app" -> {
                // The choice argument is the fallback. A blank name lets resolveApplication fall
                // back to the remembered app, the default setting or a single available app.
                val name = json.string("application").ifBlank { json.string("choice") }
                val app = resolveApplication(name, memory)
                    ?: return "Aucune application choisie. ${applicationsHint(memory)}"
                return "Application « $app » utilisée. La table précédente a été oubliée. Dis-moi ce que tu cherches (ex. factures)."
            }
            "tables" -> {
                // Used only as a guard; resolveApplication stores the app in memory, and discover
                // reads it from there.
                resolveApplication(json.string("application"), memory)
                    ?: return "Aucune application choisie. ${applicationsHint(memory)}"
                return discover(memory, json.string("query"))
            }
            "choose" -> {
                // Candidates are non-empty only after discover has found several matching tables.
                if (memory.candidates.isEmpty()) return "Aucune liste de tables en attente. Appelle d'abord tables avec un mot-clé."
                val choice = json.string("choice").ifBlank { json.string("query") }
                // A numeric choice is 1-based: "2" gives index 1. An out-of-range number gives
                // null, and the code then falls back to comparing normalized labels, so "Factures"
                // and "factures" both match.
                val candidate = choice.toIntOrNull()?.minus(1)?.let { memory.candidates.getOrNull(it) }
                    ?: memory.candidates.firstOrNull { normalize(it.title) == normalize(choice) || normalize(it.table) == normalize(choice) }
                    ?: return "Je n'ai pas trouvé cette table. Choisis un numéro entre 1 et ${memory.candidates.size}, ou son libellé exact."
                return select(memory, candidate)
            }
            "search" -> {
                // Checked before ensureTable, so a blank query costs no server call.
                val query = json.string("query").ifBlank { return "Précise les mots à chercher dans la table sélectionnée." }
                // Performs a server round trip. It may clear the selection and return a message
                // instead.
                ensureTable(memory)?.let { return it }
                // Any integer is clamped to 1..MAX_RESULTS: 0 becomes 1 and 50 becomes 10. A
                // missing or non-numeric limit gives 10.
                val limit = json["limit"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()?.coerceIn(1, MAX_RESULTS) ?: MAX_RESULTS
                val result = call("search_records", buildJsonObject {
                    put("application", memory.app); put("table", memory.table); put("query", query); put("limit", limit)
                })
                // Reached only if call returned, so a failed search leaves the previous criterion
                // in place.
                memory.query = query; persist(memory)
                return "Recherche « $query » dans « ${memory.title.ifBlank { memory.table } } » (${memory.app}) :\n${render(result)}"
            }
            "filter" -> {
                ensureTable(memory)?.let { return it }
                val column = json.string("column"); val value = json.string("value")
                // The known columns come from the last get_metadata reply. The column argument
                // itself is not checked against them.
                if (column.isBlank() || value.isBlank()) return "Précise column et value. Colonnes connues : ${memory.columns.joinToString(", ").ifBlank { "(inconnues)" }}."
                // Lowercased before the OPS check, so "LIKE" is accepted as "like".
                val op = json.string("op").ifBlank { "contains" }.lowercase().trim()
                if (op !in OPS) return "Opérateur inconnu. Utilise : ${OPS.joinToString(", ")}."
                val result = call("select_rows", buildJsonObject {
                    put("application", memory.app); put("table", memory.table)
                    putJsonArray("where") { add(buildJsonObject { put("column", column); put("op", op); put("value", value) }) }
                    put("limit", MAX_RESULTS)
                })
                // Stored as one string; status shows it as the last criterion.
                memory.query = "$column $op $value"; persist(memory)
                return "Filtre $column $op « $value » dans « ${memory.title.ifBlank { memory.table }} » :\n${render(result)}"
            }
            "status" -> {
                // Makes no server call. The default setting is shown but not saved into memory.
                val app = memory.app.ifBlank { defaultApplication().orEmpty() }
                return buildString {
                    append("Application : ${app.ifBlank { "(aucune)" }}.")
                    append(" Table : ${memory.title.ifBlank { memory.table.ifBlank { "(aucune)" } }}.")
                    if (memory.query.isNotBlank()) append(" Dernier critère : ${memory.query}.")
                }
            }
            "clear" -> {
                // Also drops the remembered app and the app list, not only the table and criteria.
                memoryCache = Memory(login = login()); clearState(login())
                return "Choix de table et critères oubliés."
            }
            else -> return "Action inconnue. Choisis apps, use_app, tables, choose, search, filter, status ou clear."
        }
        } catch (e: IllegalArgumentException) {
            // The kotlinx JSON accessors such as jsonObject and jsonPrimitive throw
            // IllegalArgumentException when an element has another type; that message is returned
            // as the reply.
            return e.message ?: "Demande incomplète."
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a reply.
            throw e
        } catch (e: Exception) {
            // Covers failures of call and any other parsing errors.
            return "Recherche impossible : ${e.message ?: "serveur indisponible"}"
        }
    }

    // Reads only the cached memory, never the stored state. OTHER_DOMAIN is checked first and wins
    // over the cues: "affiche la météo" normalizes to a string containing "meteo", so it returns
    // false.
    override fun shouldPreloadFor(question: String): Boolean {
        val memory = memoryCache ?: return false
        if (memory.table.isBlank() && memory.candidates.isEmpty()) return false
        val normalized = normalize(question)
        if (OTHER_DOMAIN.any { it in normalized }) return false
        return FOLLOW_UP_CUES.any { it in normalized }
    }

    // On a cache miss or login change, decodes the stored JSON. A decode failure, or a stored
    // login that differs from the current one, yields a fresh Memory.
    private fun memory(): Memory {
        val cached = memoryCache
        if (cached != null && cached.login == login()) return cached
        return runCatching {
            loadState(login())?.let { LlmJson.instance.decodeFromString(Memory.serializer(), it) }
        }.getOrNull()?.takeIf { it.login == login() }?.also { memoryCache = it }
            ?: Memory(login = login()).also { memoryCache = it }
    }

    private fun persist(memory: Memory) {
        // The cache receives a copy, so the instance the caller keeps mutating is not the cached
        // one; each later change must be persisted again to reach the cache. A failing saveState
        // is ignored, so the cache can be ahead of the stored state.
        memoryCache = memory.copy(login = login())
        runCatching { saveState(login(), LlmJson.instance.encodeToString(Memory.serializer(), memoryCache!!)) }
    }

    // An unreadable reply or a missing apps array gives an empty list, and blank or missing
    // app_name values are dropped. An entry that is not an object throws outside runCatching.
    private suspend fun refreshApps(memory: Memory): List<String> {
        val response = call("list_apps", JsonObject(emptyMap()))
        val apps = runCatching {
            (LlmJson.instance.parseToJsonElement(response).jsonObject["apps"] as? JsonArray).orEmpty()
        }.getOrDefault(emptyList()).mapNotNull { it.jsonObject["app_name"]?.jsonPrimitive?.contentOrNull }.filter { it.isNotBlank() }
        memory.apps = apps
        persist(memory)
        return apps
    }

    private suspend fun applicationsHint(memory: Memory): String {
        // Fetches from the server only when no list is stored yet.
        val apps = memory.apps.ifEmpty { refreshApps(memory) }
        return if (apps.isEmpty()) "Ton compte n'a accès à aucune application Proappli."
        else "Applications autorisées : ${numbered(apps)} Dis-moi laquelle utiliser."
    }

    private suspend fun resolveApplication(raw: String, memory: Memory): String? {
        if (raw.isBlank()) {
            // With no name given: the remembered app, then the default setting, then the list only
            // when it holds exactly one app; the one found is resolved by name, so it is remembered.
            memory.app.takeIf { it.isNotBlank() }?.let { return it }
            // Resolved by name through recursion, so the default is stored and resets the table
            // when it differs.
            defaultApplication()?.trim()?.takeIf { it.isNotBlank() }?.let { return resolveApplication(it, memory) }
            val apps = memory.apps.ifEmpty { refreshApps(memory) }
            // A list with zero apps, or with two or more, gives null.
            return apps.singleOrNull()?.let { resolveApplication(it, memory) }
        }
        val apps = memory.apps.ifEmpty { refreshApps(memory) }
        // Lookup order with apps [Ventes, Stock]: "stock" gives "Stock" (name, ignoring case), "2"
        // gives "Stock" (1-based number), and "Compta" gives "Compta" because it matches
        // APP_PATTERN even though it is not listed. "ma compta" gives null because of the space.
        val app = apps.firstOrNull { it.equals(raw, ignoreCase = true) }
            ?: raw.toIntOrNull()?.let { apps.getOrNull(it - 1) }
            ?: raw.takeIf { it.matches(APP_PATTERN) }
        // Switching to another app invalidates the table, candidates, columns and criterion.
        // Re-selecting the same app keeps them.
        if (app != null && memory.app != app) {
            memory.app = app
            memory.candidates = emptyList(); memory.table = ""; memory.title = ""; memory.columns = emptyList(); memory.query = ""
            persist(memory)
        }
        return app
    }

    private suspend fun discover(memory: Memory, query: String): String {
        val response = call("list_metadata_tables", buildJsonObject { put("application", memory.app) })
        val tables = runCatching { (LlmJson.instance.parseToJsonElement(response).jsonObject["tables"] as? JsonArray).orEmpty() }
            .getOrDefault(emptyList()).mapNotNull {
                val o = it.jsonObject
                // Entries whose table is missing or blank are skipped; a missing title becomes an
                // empty string.
                val table = o["table"]?.jsonPrimitive?.contentOrNull?.ifBlank { null } ?: return@mapNotNull null
                Candidate(table, o["title"]?.jsonPrimitive?.contentOrNull.orEmpty())
            }
        val wanted = normalize(query)
        // A blank query keeps all tables. Otherwise the match is a substring test on normalized
        // text: "facture" matches the title "Factures clients" and the table "facture_lignes",
        // which normalizes to "facture lignes".
        val matches = if (wanted.isBlank()) tables else tables.filter { normalize(it.title).contains(wanted) || normalize(it.table).contains(wanted) }
        // Suggests at most eight tables, by title or else by table name.
        if (matches.isEmpty()) return "Aucune table ne correspond à « $query » dans ${memory.app}. Tables disponibles : ${tables.take(8).joinToString { it.title.ifBlank { it.table } }}."
        // Keeps at most MAX_CANDIDATES matches and clears the selected table, so search and filter
        // refuse to run until one is chosen.
        memory.candidates = matches.take(MAX_CANDIDATES); memory.table = ""; memory.title = ""; memory.columns = emptyList()
        persist(memory)
        // A single match is selected directly, without asking the user.
        return if (memory.candidates.size == 1) select(memory, memory.candidates.single())
        else "J'ai trouvé ${memory.candidates.size} tables dans ${memory.app} :\n${numbered(memory.candidates.map {
            it.title.ifBlank { it.table }
        })}\nLaquelle ? Réponds par son numéro ou son libellé."
    }

    private suspend fun select(memory: Memory, candidate: Candidate): String {
        val response = call("get_metadata", buildJsonObject { put("application", memory.app); put("table", candidate.table) })
        val metadata = runCatching { LlmJson.instance.parseToJsonElement(response).jsonObject }.getOrNull()
        // Column names come from fields[].column; a reply without fields gives an empty list.
        val columns = metadata?.get("fields")?.jsonArray.orEmpty().mapNotNull {
            it.jsonObject["column"]?.jsonPrimitive?.contentOrNull
        }
        memory.table = candidate.table
        // A non-blank title from the metadata takes precedence over the title from the table list.
        memory.title = metadata?.get("title")?.jsonPrimitive?.contentOrNull?.ifBlank { null } ?: candidate.title
        // Clearing candidates ends the pending choice, so a later choose reports that no list is
        // waiting.
        memory.columns = columns; memory.candidates = emptyList(); memory.query = ""
        persist(memory)
        return "Table « ${memory.title.ifBlank { candidate.table }} » sélectionnée dans ${memory.app}. Colonnes : ${columns.joinToString(", ").ifBlank { "(non renseignées)" }}. Lance une recherche avec query ou un filtre avec column et value."
    }

    /** Renvoie null si la table mémorisée existe encore, sinon un message d'erreur. */
    private suspend fun ensureTable(memory: Memory): String? {
        // Compares table names exactly. An unreadable reply counts as a missing table and wipes
        // the selection.
        if (memory.table.isBlank() || memory.app.isBlank()) return "Aucune table choisie. Cherche d'abord un mot-clé avec tables (ex. « factures »)."
        val response = call("list_metadata_tables", buildJsonObject { put("application", memory.app) })
        val exists = runCatching { (LlmJson.instance.parseToJsonElement(response).jsonObject["tables"] as? JsonArray).orEmpty() }
            .getOrDefault(emptyList()).any { it.jsonObject["table"]?.jsonPrimitive?.contentOrNull == memory.table }
        if (exists) return null
        memory.table = ""; memory.title = ""; memory.columns = emptyList(); memory.query = ""; memory.candidates = emptyList()
        persist(memory)
        return "La table mémorisée n'existe plus dans ${memory.app}. Refais une recherche avec tables."
    }

    // An empty list gives "(aucune)" rather than an empty string.
    private fun numbered(values: List<String>): String = values.mapIndexed { i, value -> "${i + 1}. $value" }.joinToString("\n").ifBlank { "(aucune)" }

    private fun render(raw: String): String {
        // A reply that is not a JSON object is returned as-is, cut to MAX_RENDER_CHARACTERS.
        val root = runCatching { LlmJson.instance.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return raw.take(MAX_RENDER_CHARACTERS)
        return buildString {
            // "results" is rendered as a title plus fields, and "rows" as bare column=value pairs.
            // If both are present, both are appended. Each row shows at most MAX_FIELDS fields,
            // with each value cut to VALUE_CHARS characters.
            root["results"]?.jsonArray?.let { rows ->
                rows.take(MAX_RESULTS).forEachIndexed { i, value ->
                    val o = value.jsonObject
                    append("${i + 1}. ${o["title"]?.jsonPrimitive?.contentOrNull.orEmpty().ifBlank { "(sans titre)" }}")
                    o["fields"]?.jsonObject?.entries?.take(MAX_FIELDS)?.forEach { (k, v) ->
                        append(" · $k=${flat(v).take(VALUE_CHARS)}")
                    }
                    append('\n')
                }
                appendTotal(this, root, rows)
            }
            root["rows"]?.jsonArray?.let { rows ->
                rows.take(MAX_RESULTS).forEachIndexed { i, value ->
                    append("${i + 1}. ")
                    value.jsonObject.entries.take(MAX_FIELDS).forEach { (k, v) ->
                        append("$k=${flat(v).take(VALUE_CHARS)} · ")
                    }
                    append('\n')
                }
                appendTotal(this, root, rows)
            }
        }.ifBlank { root.toString() }.take(MAX_RENDER_CHARACTERS)
    }

    private fun appendTotal(output: StringBuilder, root: JsonObject, shown: JsonArray) {
        // Compares count with the full array size, not with the ten rows printed. For example,
        // count 57 with 10 rows prints "(57 résultat(s) au total)", while count 20 with 20 rows
        // prints nothing.
        val count = root["count"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
        if (count != null && count > shown.size) {
            output.append("($count résultat(s) au total)")
            output.append('\n')
        }
    }
    // JSON null has no content, so it is shown as "null"; objects and arrays are shown as JSON
    // text.
    private fun flat(value: JsonElement) = (value as? JsonPrimitive)?.contentOrNull ?: value.toString()
    // A missing key or JSON null gives an empty string; an object or array value throws
    // IllegalArgumentException.
    private fun JsonObject.string(key: String): String = this[key]?.jsonPrimitive?.contentOrNull ?: ""
    // Lowercases, splits accented letters with NFD, drops the combining marks, and turns each run
    // of other characters into one space. For example, "Août-Factures" becomes "aout factures".
    private fun normalize(value: String): String = Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "").replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    // Mutable and serialized per login. Candidates are non-empty only between discover and choose;
    // table and title stay blank until select.
    @Serializable private data class Memory(
        var login: String = "", var app: String = "", var apps: List<String> = emptyList(), var candidates: List<Candidate> = emptyList(), var table: String = "",
        var title: String = "", var columns: List<String> = emptyList(), var query: String = "",
    )
    @Serializable private data class Candidate(val table: String, val title: String)

    companion object {
        const val TOOL_NAME = "donnees_cloud"
        // Caps the search limit, the filter limit and the number of rendered rows.
        private const val MAX_RESULTS = 10
        private const val MAX_FIELDS = 5
        private const val VALUE_CHARS = 60
        private const val MAX_RENDER_CHARACTERS = 4_000
        private const val MAX_CANDIDATES = 8
        // Used with matches, so the whole name must be 1 to 50 letters, digits, underscores or
        // hyphens.
        private val APP_PATTERN = Regex("[A-Za-z0-9_-]{1,50}")
        private val OPS = setOf("contains", "=", "!=", "<", ">", "<=", ">=", "like")
        // Written without accents because questions are normalized before the substring test.
        private val FOLLOW_UP_CUES = listOf(
            "premier", "deuxieme", "troisieme", "quatrieme", "celle", "cette table", "dans cette table",
            "filtre", "encore", "affiche", "montre", "juillet", "aout", "septembre", "octobre", "novembre", "decembre",
        )
        private val OTHER_DOMAIN = listOf(
            "sur le web", "internet", "meteo", "actualite", "mail", "email", "agenda", "contact", "musique",
            "itineraire", "recette",
        )
    }
}
