/*
 * Wraps an HTTP JSON-RPC 2.0 tool endpoint for cloud file listing, file reads, image analysis, log
 * upload, event search and tool discovery. Every public call ends up in either callTool (file
 * operations) or mcpRequest (everything else). Each of those gets a bearer from ensureToken, posts
 * a JSON-RPC envelope and, on a first rejection, calls invalidateToken and retries once.
 * ensureToken runs under authMutex and shares token, tokenLogin and the tool cache with
 * invalidateToken and recheck, so a login change or a rejected token clears them together with the
 * persisted token. Failures reach callers as CloudFilesException carrying a user-facing message.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Accès aux fichiers cloud — client de l'endpoint MCP (protocole JSON-RPC 2.0).
 *
 * Authentification : bearer `pa_…` mémorisé, obtenu contre l'identifiant et le mot de passe
 * auprès de [authEndpoint]. Sans jeton disponible, les appels lèvent une [CloudFilesException]
 * avec un message clair.
 */
class CloudFilesClient(
    private val client: HttpClient,
    private val endpoint: String = "https://nimbo.example/mcp.php",
    private val authEndpoint: String = "https://nimbo.example/api_auth.php",
    /** Identifiant du compte (peut changer en cours d'exécution). */
    private val login: () -> String,
    /** Mot de passe, utilisé uniquement pour obtenir le token. */
    private val password: () -> String,
    /** Token `pa_…` déjà mémorisé (ou null). Permet de se reconnecter sans mot de passe. */
    private val cachedToken: () -> String?,
    /** Mémorise le token obtenu (null pour l'effacer), jamais le mot de passe. */
    private val saveToken: (String?) -> Unit,
) {
    /**
     * Bearer held in memory; null means ensureToken must reload it from cachedToken or request a
     * new one with the password.
     */
    private var token: String? = null
    /**
     * Login that the in-memory token was obtained for; ensureToken compares it with the current
     * login to drop a token after an account switch.
     */
    private var tokenLogin: String? = null
    /**
     * Serialises ensureToken so that concurrent requests do not each post to authEndpoint or
     * interleave writes to token and tokenLogin.
     */
    private val authMutex = Mutex()

    /**
     * Fichiers du module [application], sous [path] (dossier ou `""`).
     *
     * À la racine, les fichiers situés dans des sous-dossiers sont regroupés en une entrée dossier.
     */
    suspend fun listFiles(application: String, path: String = ""): List<CloudFile> {
        val raw = callTool(application, "list_files", buildJsonObject {
            put("application", application)
            put("path", path)
        })
        // An unparseable body or a missing files array yields an empty list instead of an error.
        val files = parse(raw)?.get("files")?.jsonArray ?: return emptyList()
        // Items without a string path are dropped; a missing size becomes 0 and a missing modified
        // date becomes an empty string.
        val visibles = files.mapNotNull { item ->
            val obj = item.jsonObject
            val chemin = obj["path"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            CloudFile(
                path = chemin,
                name = chemin.substringAfterLast('/'),
                size = obj["size"]?.jsonPrimitive?.longOrNull ?: 0,
                modified = obj["modified"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                isFolder = false,
            )
        }
        // Inside a folder, only the entry whose path equals the folder itself is removed. At the
        // root, files in subfolders collapse into one folder entry each, e.g. "a.txt",
        // "docs/x.md", "docs/y.md" gives a.txt plus a single folder "docs".
        return if (path.isNotBlank()) visibles.filterNot { it.path == path }
        else {
            // LinkedHashMap keeps entries in the order the server first listed them.
            val entrees = LinkedHashMap<String, CloudFile>()
            for (file in visibles) {
                if (file.path.contains('/')) {
                    val chemin = file.path.substringBefore('/')
                    // putIfAbsent creates the folder entry only once, however many files share the
                    // prefix; folder entries carry size 0 and an empty date.
                    entrees.putIfAbsent(chemin, CloudFile(chemin, chemin, 0, "", isFolder = true))
                    continue
                }
                entrees[file.path] = file
            }
            entrees.values.toList()
        }
    }

    /** Analyse d'image (vision) côté serveur via l'outil MCP `vision_analyze`. */
    suspend fun visionAnalyze(imageBase64: String, question: String = ""): String =
        callToolMcp("vision_analyze", buildJsonObject {
            put("image", imageBase64)
            // The question key is sent only when the text is non-blank.
            if (question.isNotBlank()) put("question", question)
        })

    /**
     * Envoie les entrées du journal via l'outil MCP `web_log`, avec l'identifiant courant.
     */
    suspend fun pousserJournal(entries: List<String>) {
        // An empty list returns before any authentication or network call.
        if (entries.isEmpty()) return
        callToolMcp("web_log", buildJsonObject {
            put("uid", login())
            putJsonArray("entries") { entries.forEach { add(JsonPrimitive(it)) } }
        })
    }

    /**
     * Appelle l'outil MCP `search_public_events` avec les [arguments] fournis.
     */
    suspend fun searchPublicEvents(arguments: JsonObject): String =
        callMcpTool("search_public_events", arguments)

    /**
     * Liste les outils autorisés pour l'identifiant courant via la méthode MCP `tools/list`.
     * Le résultat est mis en mémoire et purgé par [recheck], à l'invalidation du jeton
     * ou lorsqu'un autre identifiant est renseigné.
     */
    @Volatile
    private var cachedMcpTools: List<McpToolDefinition>? = null
    @Volatile
    private var cachedMcpToolsLogin: String? = null

    suspend fun listMcpTools(forceRefresh: Boolean = false): List<McpToolDefinition> {
        val actuel = login().trim()
        // A cache hit needs no forced refresh and a matching login; a cached empty list also
        // counts as a hit.
        if (!forceRefresh && cachedMcpToolsLogin == actuel) cachedMcpTools?.let { return it }
        val reponse = mcpRequest("tools/list", buildJsonObject { })
        return reponse["result"]?.jsonObject?.get("tools")?.jsonArray.orEmpty()
            .mapNotNull { element -> runCatching {
                val obj = element.jsonObject
                val nom = obj["name"]?.jsonPrimitive?.contentOrNull ?: return@runCatching null
                val schema = obj["inputSchema"]?.jsonObject ?: return@runCatching null
                McpToolDefinition(
                    nom,
                    obj["description"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    schema,
                )
            }.getOrNull() }
            .distinctBy { it.name }
            .also {
                // The cache records the login read before the request, so if the login changed
                // meanwhile, the next call sees a mismatch and fetches again.
                cachedMcpTools = it
                cachedMcpToolsLogin = actuel
            }
    }

    /**
     * Takes the text of the first content item from a tools/call result; when isError is set that
     * text becomes the exception message, and a missing text gives the empty-response error even
     * if isError is set.
     */
    suspend fun callMcpTool(tool: String, arguments: JsonObject): String {
        val reponse = mcpRequest("tools/call", buildJsonObject {
            put("name", tool)
            put("arguments", arguments)
        })
        val result = reponse["result"]?.jsonObject
        // Compared through the primitive's content, so both a JSON boolean true and the string
        // "true" count as an error.
        val isError = result?.get("isError")?.jsonPrimitive?.contentOrNull == "true"
        val content = result?.get("content")?.jsonArray?.firstOrNull()?.jsonObject?.get("text")?.jsonPrimitive?.contentOrNull
        return content?.let { if (isError) throw CloudFilesException(it) else it }
            ?: throw CloudFilesException("Réponse du serveur vide")
    }

    /** Vérifie l'accès : vide le cache des outils et force une nouvelle authentification. */
    suspend fun recheck() {
        // The cache is cleared before authenticating, so a failing recheck still leaves no stale
        // tool list.
        cachedMcpTools = null
        cachedMcpToolsLogin = null
        // force = true skips the in-memory and stored tokens and always posts the password; null
        // means the login or the password is blank.
        ensureToken(force = true) ?: throw CloudFilesException(
            "Fichiers cloud : abonnement Nimbo Cloud requis (nimbo.example) — renseigne ton identifiant Nimbo dans les Réglages",
        )
    }

    /** Contenu texte d'un fichier [path] du module [application]. */
    suspend fun readFile(application: String, path: String, maxBytes: Int = 65536): String =
        callTool(application, "read_file", buildJsonObject {
            put("application", application)
            put("path", path)
            put("max_bytes", maxBytes)
        })

    /** Délègue à [callMcpTool]. */
    private suspend fun callToolMcp(tool: String, arguments: JsonObject): String =
        callMcpTool(tool, arguments)

    /**
     * Runs on the IO dispatcher and makes at most two attempts: one normal attempt and one after a
     * rejected token.
     */
    private suspend fun mcpRequest(method: String, params: JsonObject): JsonObject = withContext(Dispatchers.IO) {
        var attempt = 0
        while (true) {
            attempt += 1
            // Called on each pass. After invalidateToken the in-memory token is null, so the
            // second pass goes through cachedToken and then the password.
            val bearer = ensureToken(force = false)
                ?: throw CloudFilesException("Fichiers cloud : abonnement Nimbo Cloud requis (nimbo.example)")
            val body = buildJsonObject {
                put("jsonrpc", "2.0")
                // The request id is the attempt number, 1 or 2.
                put("id", attempt)
                put("method", method)
                put("params", params)
            }.toString()
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header(HttpHeaders.Authorization, "Bearer $bearer")
                setBody(body)
            }
            val text = response.bodyAsText()
            // Only the first attempt retries on 401. A second 401 falls through to the isSuccess
            // check and throws the HTTP 401 message.
            if (response.status == HttpStatusCode.Unauthorized && attempt == 1) {
                invalidateToken(); continue
            }
            if (!response.status.isSuccess())
                throw CloudFilesException("Serveur cloud indisponible (HTTP ${response.status.value})")
            // A body that is not a JSON object is treated the same as invalid JSON.
            val root = parse(text) ?: throw CloudFilesException("Réponse du serveur illisible")
            val erreur = root["error"]?.jsonObject
            if (erreur != null) {
                // -32001 : jeton refusé, on le régénère une seule fois.
                if (attempt == 1 && erreur["code"]?.jsonPrimitive?.contentOrNull == "-32001") {
                    invalidateToken(); continue
                }
                // Any other JSON-RPC error, or -32001 on the second attempt, throws the server's
                // message or a generic fallback.
                throw CloudFilesException(erreur["message"]?.jsonPrimitive?.contentOrNull ?: "Erreur MCP")
            }
            return@withContext root
        }
        // The while (true) loop only exits through return or throw; this line only gives the block
        // a final expression.
        throw IllegalStateException()
    }

    /**
     * Same retry-on-401 loop as mcpRequest, but always a tools/call request. A JSON-RPC error with
     * a message is thrown directly, with no -32001 retry.
     */
    private suspend fun callTool(application: String, tool: String, arguments: JsonObject): String =
        withContext(Dispatchers.IO) {
            var attempt = 0
            while (true) {
                attempt += 1
                val bearer = ensureToken(force = false)
                    ?: throw CloudFilesException("Fichiers cloud : abonnement Nimbo Cloud requis (nimbo.example) — renseigne ton identifiant Nimbo dans les Réglages")
                val body = buildJsonObject {
                    put("jsonrpc", "2.0")
                    put("id", attempt)
                    put("method", "tools/call")
                    put("params", buildJsonObject {
                        put("name", tool)
                        put("arguments", arguments)
                    })
                }.toString()
                val response = client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header(HttpHeaders.Authorization, "Bearer $bearer")
                    setBody(body)
                }
                val text = response.bodyAsText()
                // Jeton refusé : on le purge puis on rejoue la requête une fois avec un jeton régénéré.
                if (response.status == HttpStatusCode.Unauthorized && attempt == 1) {
                    invalidateToken()
                    continue
                }
                if (!response.status.isSuccess()) throw CloudFilesException("Serveur cloud indisponible (HTTP ${response.status.value})")
                val root = parse(text) ?: throw CloudFilesException("Réponse du serveur illisible")
                // An error object without a string message is ignored, and result parsing
                // continues.
                root["error"]?.jsonObject?.get("message")?.jsonPrimitive?.contentOrNull?.let { throw CloudFilesException(it) }
                val result = root["result"]?.jsonObject
                val isError = result?.get("isError")?.jsonPrimitive?.contentOrNull == "true"
                val content = result?.get("content")?.jsonArray?.firstOrNull()?.jsonObject?.get("text")
                    ?.jsonPrimitive?.contentOrNull
                return@withContext content?.let { if (isError) throw CloudFilesException(it) else it }
                    ?: throw CloudFilesException("Réponse du serveur vide")
            }
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }

    // --- Auth --------------------------------------------------------------

    /**
     * Renvoie un bearer valide, ou null sans identifiant ni mot de passe. Quand le login change,
     * le cache mémoire et le token mémorisé sont purgés : un jeton ne peut jamais rester associé
     * à un autre identifiant.
     */
    private suspend fun ensureToken(force: Boolean): String? = authMutex.withLock {
        // A blank login returns null before any state changes, so callers throw their subscription
        // message.
        val currentLogin = login().trim().takeIf { it.isNotEmpty() } ?: return null
        // On an account switch, the in-memory token, the tool cache and the persisted token are
        // all dropped before anything is reused.
        if (tokenLogin != null && tokenLogin != currentLogin) {
            token = null; tokenLogin = null; cachedMcpTools = null; cachedMcpToolsLogin = null
            saveToken(null)
        }
        // The stored token is adopted only when memory is empty and the call is not forced; it is
        // then bound to the current login.
        if (!force && token == null) {
            token = cachedToken()
            if (token != null) tokenLogin = currentLogin
        }
        if (token != null && !force) return token
        // A blank password returns null, so with no token and no password no request is sent.
        val pwd = password().takeIf { it.isNotBlank() } ?: return null
        // Form-encoded body; encode escapes characters such as & and = in the login and the
        // password so they cannot split fields.
        val response = client.post(authEndpoint) {
            contentType(ContentType.Application.FormUrlEncoded)
            setBody("user_id=${encode(currentLogin)}&password=${encode(pwd)}")
        }
        val root = parse(response.bodyAsText())
        // An error string in the body takes precedence over the HTTP status and becomes the
        // message; the in-memory and persisted tokens are cleared, but tokenLogin is left
        // unchanged.
        root?.get("error")?.jsonPrimitive?.contentOrNull?.let {
            saveToken(null); token = null
            throw CloudFilesException(it)
        }
        if (!response.status.isSuccess()) {
            saveToken(null); token = null
            throw CloudFilesException("Connexion au compte refusée (HTTP ${response.status.value})")
        }
        // Only a token with the expected prefix is accepted; anything else, including a success
        // response without a token, ends in the unexpected-response error.
        val issued = root?.get("token")?.jsonPrimitive?.contentOrNull?.takeIf { it.startsWith("pa_") }
        if (issued != null) { saveToken(issued); token = issued; tokenLogin = currentLogin; return issued }
        saveToken(null); token = null
        throw CloudFilesException("Réponse d'authentification inattendue")
    }

    /**
     * Runs without authMutex; it clears the token, its login, the tool cache and the persisted
     * token in one step.
     */
    private fun invalidateToken() {
        token = null; tokenLogin = null; cachedMcpTools = null; cachedMcpToolsLogin = null; saveToken(null)
    }

    /**
     * Returns null on any parse failure or when the root is not an object, so callers choose their
     * own error message.
     */
    private fun parse(text: String): JsonObject? =
        runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()

    /**
     * Form encoding with UTF-8, where a space becomes "+" and other reserved characters become
     * percent escapes.
     */
    private fun encode(valeur: String): String = URLEncoder.encode(valeur, "utf-8")
}
