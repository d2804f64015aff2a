/*
 * Keeps the chat app's LLM provider settings, per-project overrides, mail account secrets, search
 * credentials and assorted user preferences in one encrypted SharedPreferences file, and can dump
 * or replace that whole file as type-tagged JSON. The active provider config lives under top-level
 * keys, while save also copies base URL, model and API key under a "provider_<TYPE>_" prefix so
 * configForType can restore them when the user switches providers. Project and mail entries use a
 * prefix built from the first 24 hex chars of a SHA-256 digest of their id. Setters write through
 * apply, except importJson, which commits synchronously.
 */
package com.dortanex.android.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dortanex.core.LlmProviderType
import com.dortanex.core.LlmRuntimeConfig
import com.dortanex.core.MusicTool
import com.dortanex.core.Personalities
import com.dortanex.core.Personality
import com.dortanex.core.SearchSettings
import java.security.MessageDigest
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Each method reads or writes the single preferences instance below, so keys from every feature
 * share one namespace and one clear() or import.
 */
class LlmSettingsStore(context: Context) {
    /**
     * Key names are encrypted with deterministic AES256-SIV, so the same key name always finds the
     * same stored entry, and values are encrypted with AES256-GCM under a Keystore-backed master
     * key; creation can throw if the crypto library or keystore fails.
     */
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        FILE_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun load(): LlmRuntimeConfig {
        val stored = preferences.getString(KEY_TYPE, null)
        // A missing or unrecognised stored type name falls back to LOCAL, and the base URL and
        // model then fall back to that type's defaults.
        val type = LlmProviderType.entries
            .firstOrNull { it.name == stored }
            ?: LlmProviderType.LOCAL
        val baseUrl = preferences.getString(KEY_BASE_URL, null) ?: LlmRuntimeConfig.defaultBaseUrl(type)
        val model = preferences.getString(KEY_MODEL, null) ?: LlmRuntimeConfig.defaultModel(type)
        // Temperature is stored as a Float, so the default 0.7f comes back as about 0.699999988
        // once widened to Double.
        return LlmRuntimeConfig.create(
            type = type,
            baseUrl = baseUrl,
            model = model,
            temperature = preferences.getFloat(KEY_TEMPERATURE, 0.7f).toDouble(),
            apiKey = preferences.getString(KEY_API_KEY, null),
        )
    }

    /**
     * Writes the normalized config twice: top-level keys that load reads, and per-provider copies,
     * e.g. "provider_LOCAL_base_url", that configForType reads; temperature is kept only at top
     * level.
     */
    fun save(config: LlmRuntimeConfig) {
        val normalized = config.normalized()
        val namespace = "provider_${normalized.type.name}_"
        val editor = preferences.edit()
            .putString(KEY_TYPE, normalized.type.name)
            .putString(KEY_BASE_URL, normalized.baseUrl)
            .putString(KEY_MODEL, normalized.model)
            .putFloat(KEY_TEMPERATURE, normalized.temperature.toFloat())
            .putString(namespace + KEY_BASE_URL, normalized.baseUrl)
            .putString(namespace + KEY_MODEL, normalized.model)
        // A null or empty key removes both the namespaced and the top-level entry, so an older key
        // cannot resurface through load or configForType.
        if (normalized.apiKey.isNullOrEmpty()) editor.remove(namespace + KEY_API_KEY) else editor.putString(namespace + KEY_API_KEY, normalized.apiKey)
        if (normalized.apiKey.isNullOrEmpty()) editor.remove(KEY_API_KEY) else editor.putString(KEY_API_KEY, normalized.apiKey)
        editor.apply()
    }

    /**
     * Each field resolves in order: the provider's saved copy, else the value in current when it
     * is the same type, else the type default (null for the API key); temperature always comes
     * from current, and omitting current costs a full load().
     */
    fun configForType(type: LlmProviderType, current: LlmRuntimeConfig = load()): LlmRuntimeConfig {
        val namespace = "provider_${type.name}_"
        val baseUrl = preferences.getString(namespace + KEY_BASE_URL, null)
            ?: if (current.type == type) current.baseUrl else LlmRuntimeConfig.defaultBaseUrl(type)
        val model = preferences.getString(namespace + KEY_MODEL, null)
            ?: if (current.type == type) current.model else LlmRuntimeConfig.defaultModel(type)
        val apiKey = preferences.getString(namespace + KEY_API_KEY, null)
            ?: if (current.type == type) current.apiKey else null
        return LlmRuntimeConfig.create(type, baseUrl, model, current.temperature, apiKey)
    }

    fun loadProjectSettings(projectId: String): ProjectLlmSettings {
        val namespace = projectPrefix(projectId)
        // An unknown stored provider name becomes null, the same as no override.
        val provider = preferences.getString(namespace + "provider", null)?.let { stored -> LlmProviderType.entries.firstOrNull { it.name == stored } }
        return ProjectLlmSettings(
            provider = provider,
            model = preferences.getString(namespace + KEY_MODEL, null),
            disabledTools = preferences.getStringSet(namespace + "disabled_tools", emptySet()).orEmpty(),
            disabledSkills = preferences.getStringSet(namespace + "disabled_skills", emptySet()).orEmpty(),
        ).normalized
    }

    /**
     * Null provider or model removes the key so the next load returns null for it; both tool and
     * skill sets are always written, even when empty.
     */
    fun saveProjectSettings(projectId: String, settings: ProjectLlmSettings) {
        val normalized = settings.normalized
        val namespace = projectPrefix(projectId)
        val editor = preferences.edit()
        normalized.provider?.let { editor.putString(namespace + "provider", it.name) } ?: editor.remove(namespace + "provider")
        normalized.model?.let { editor.putString(namespace + KEY_MODEL, it) } ?: editor.remove(namespace + KEY_MODEL)
        editor.putStringSet(namespace + "disabled_tools", normalized.disabledTools)
        editor.putStringSet(namespace + "disabled_skills", normalized.disabledSkills)
        editor.apply()
    }

    fun loadMailSecret(accountUid: String): Pair<String, String> {
        // A blank uid returns two empty strings without touching storage.
        if (accountUid.isBlank()) return "" to ""
        // Must stay identical to the prefix built in saveMailSecret: "mail_secret_" plus the first
        // 12 digest bytes as 24 lowercase hex chars plus "_".
        val namespace = "mail_secret_" + MessageDigest.getInstance("SHA-256")
            .digest(accountUid.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(24) + "_"
        return preferences.getString(namespace + "password", null).orEmpty() to preferences.getString(namespace + "token", null).orEmpty()
    }

    fun saveMailSecret(accountUid: String, password: String, accessToken: String) {
        // A blank uid is ignored silently; otherwise password and token are both overwritten, even
        // with empty strings.
        if (accountUid.isBlank()) return
        val namespace = "mail_secret_" + MessageDigest.getInstance("SHA-256")
            .digest(accountUid.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(24) + "_"
        preferences.edit()
            .putString(namespace + "password", password)
            .putString(namespace + "token", accessToken)
            .apply()
    }

    /**
     * Missing login and password become empty strings, and the result is normalized after reading
     * so stored and default values get the same treatment.
     */
    fun loadSearch(): SearchSettings = SearchSettings(
        endpoint = preferences.getString(KEY_SEARCH_ENDPOINT, null) ?: "https://websearch.example/web_search.php",
        login = preferences.getString(KEY_SEARCH_LOGIN, null) ?: "",
        password = preferences.getString(KEY_SEARCH_PASSWORD, null) ?: "",
    ).normalized()

    fun saveSearch(settings: SearchSettings) {
        val normalized = settings.normalized()
        preferences.edit()
            .putString(KEY_SEARCH_ENDPOINT, normalized.endpoint)
            .putString(KEY_SEARCH_LOGIN, normalized.login)
            .putString(KEY_SEARCH_PASSWORD, normalized.password)
            .apply()
    }

    fun loadPersonality(): Personality =
        Personalities.byId(preferences.getString(KEY_PERSONALITY, null))

    fun savePersonality(persona: Personality) {
        preferences.edit().putString(KEY_PERSONALITY, persona.id).apply()
    }

    /**
     * Defaults to true when the flag has never been saved.
     */
    fun loadRemoteDiagnostic(): Boolean =
        preferences.getBoolean(KEY_REMOTE_DIAGNOSTIC, true)

    fun saveRemoteDiagnostic(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_REMOTE_DIAGNOSTIC, enabled).apply()
    }

    /** Sources d'actualités ordonnées, sérialisées en JSON dans une pref chiffrée.
     *  Format : [{"name":"..","url":".."},...]. Liste vide → aucune source. */
    fun loadNewsSources(): List<Pair<String, String>> {
        val raw = preferences.getString(KEY_NEWS_SOURCES, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Any structural problem, such as a non-array root or a non-object element, makes the
        // whole list empty rather than partial.
        return runCatching {
            Json.parseToJsonElement(raw).jsonArray.mapNotNull { element ->
                val entry = element.jsonObject
                val url = entry["url"]?.jsonPrimitive?.contentOrNull.orEmpty()
                // Entries with a blank URL are dropped; a missing name becomes an empty string.
                if (url.isBlank()) null
                else (entry["name"]?.jsonPrimitive?.contentOrNull.orEmpty() to url)
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Stores the pairs in the given order without filtering, so blank URLs saved here are only
     * dropped on the next load.
     */
    fun saveNewsSources(sources: List<Pair<String, String>>) {
        val json = JsonArray(sources.map { (name, url) ->
            buildJsonObject {
                put("name", name)
                put("url", url)
            }
        })
        preferences.edit().putString(KEY_NEWS_SOURCES, json.toString()).apply()
    }

    /** Genres musicaux mémorisés, filtrés sur MusicTool.GENRES. */
    fun loadMusicGenres(): List<String> {
        val raw = preferences.getString(KEY_MUSIC_GENRES, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Genres no longer in MusicTool.GENRES are dropped on read as well as on save; a
        // non-primitive element makes the whole list empty.
        return runCatching {
            Json.parseToJsonElement(raw).jsonArray
                .mapNotNull { it.jsonPrimitive.contentOrNull }
                .filter { it in MusicTool.GENRES }
        }.getOrDefault(emptyList())
    }

    fun saveMusicGenres(genres: List<String>) {
        val cleaned = genres.filter { it in MusicTool.GENRES }
        val json = JsonArray(cleaned.map { JsonPrimitive(it) })
        preferences.edit().putString(KEY_MUSIC_GENRES, json.toString()).apply()
    }

    /** App cloud préférée de l'utilisateur. Vide si non définie. */
    fun loadCloudApp(): String =
        preferences.getString(KEY_CLOUD_APP, null).orEmpty()

    fun saveCloudApp(app: String) {
        preferences.edit().putString(KEY_CLOUD_APP, app.trim()).apply()
    }

    /** Cache du data_context (JSON) des apps cloud, indexé par compte (login). */
    fun loadCloudDataContext(login: String): String? =
        preferences.getString(KEY_CLOUD_DATA_CONTEXT + "_" + login.trim(), null)

    /**
     * The key is the base name, an underscore and the trimmed login, matching load and clear, so "
     * bob " and "bob" share one entry.
     */
    fun saveCloudDataContext(login: String, json: String) {
        preferences.edit().putString(KEY_CLOUD_DATA_CONTEXT + "_" + login.trim(), json).apply()
    }

    fun clearCloudDataContext(login: String) {
        preferences.edit().remove(KEY_CLOUD_DATA_CONTEXT + "_" + login.trim()).apply()
    }

    /** Token cloud du compte mémorisé avec lui. */
    fun loadCloudToken(): String? =
        loadCloudToken(preferences.getString(KEY_CLOUD_TOKEN_LOGIN, null) ?: "")

    /** Token cloud appartenant au compte [login]. Null si absent, non-pa_ ou
     *  appartenant à un autre compte. */
    fun loadCloudToken(login: String): String? {
        // With no stored owner the token is never returned, even if one is stored.
        val owner = preferences.getString(KEY_CLOUD_TOKEN_LOGIN, null) ?: return null
        if (owner != login.trim()) return null
        val token = preferences.getString(KEY_CLOUD_TOKEN, null)
        // Only tokens starting with "pa_" are returned.
        return token?.takeIf { it.startsWith("pa_") }
    }

    /** Enregistre le token pour le compte déjà mémorisé. */
    fun saveCloudToken(token: String?) {
        // Without a stored owner the token is saved under login "", which the no-argument
        // loadCloudToken then matches.
        saveCloudToken(preferences.getString(KEY_CLOUD_TOKEN_LOGIN, null) ?: "", token)
    }

    fun saveCloudToken(login: String, token: String?) {
        // A null token or one lacking the "pa_" prefix clears both the token and its owner, so a
        // mismatched pair is never left behind.
        val clean = token?.takeIf { it.startsWith("pa_") }
        preferences.edit()
            .apply {
                if (clean == null) {
                    remove(KEY_CLOUD_TOKEN)
                    remove(KEY_CLOUD_TOKEN_LOGIN)
                } else {
                    putString(KEY_CLOUD_TOKEN, clean)
                    putString(KEY_CLOUD_TOKEN_LOGIN, login.trim())
                }
            }
            .apply()
    }

    /** Code postal de livraison du learner. Vide si non renseigné. */
    fun loadDeliveryPostalCode(): String =
        preferences.getString(KEY_DELIVERY_POSTAL_CODE, null).orEmpty()

    fun saveDeliveryPostalCode(code: String) {
        preferences.edit().putString(KEY_DELIVERY_POSTAL_CODE, code.trim()).apply()
    }

    /** Ville par défaut du learner. Vide si non renseignée. */
    fun loadWeatherCity(): String =
        preferences.getString(KEY_WEATHER_CITY, null).orEmpty()

    fun saveWeatherCity(city: String) {
        preferences.edit().putString(KEY_WEATHER_CITY, city.trim()).apply()
    }

    /** Langue de l'interface (fr | en). */
    fun loadLanguage(): String {
        // Any stored value other than "fr" or "en" reads as "fr".
        val stored = preferences.getString(KEY_LANGUAGE, null)
        return stored?.takeIf { it == "fr" || it == "en" } ?: "fr"
    }

    fun saveLanguage(language: String) {
        // Other codes are ignored silently and the previous language stays stored.
        if (language == "fr" || language == "en") {
            preferences.edit().putString(KEY_LANGUAGE, language).apply()
        }
    }

    /**
     * Wipes every key in the file, including mail secrets, cloud tokens and project overrides.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    /**
     * Export JSON de tous les réglages. Les valeurs sont taguées par type ("t")
     * car SharedPreferences mélange String/StringSet/Boolean/Number. Les
     * secrets de boîtes mail (mail_secret_*) ne sont pas exportés.
     */
    fun exportJson(): String {
        val json = Json { prettyPrint = true }
        val values = buildJsonObject {
            // Sorting gives a stable key order in the output; every key other than mail secrets,
            // including api_key and cloud_token entries, is written out.
            preferences.all.toSortedMap().forEach { (key, value) ->
                if (key.startsWith("mail_secret_")) return@forEach
                // Each value becomes a tagged object, e.g. temperature 0.7f gives
                // {"t":"f","v":0.7}; sets keep only String members, sorted, and unsupported types
                // are skipped.
                val tagged: Pair<String, JsonElement>? = when (value) {
                    is String -> "s" to JsonPrimitive(value)
                    is Boolean -> "b" to JsonPrimitive(value)
                    is Float -> "f" to JsonPrimitive(value)
                    is Int -> "i" to JsonPrimitive(value)
                    is Long -> "l" to JsonPrimitive(value)
                    is Set<*> -> "set" to JsonArray(value.filterIsInstance<String>().sorted().map { JsonPrimitive(it) })
                    else -> null
                }
                if (tagged != null) {
                    put(key, buildJsonObject {
                        put("t", tagged.first)
                        put("v", tagged.second)
                    })
                }
            }
        }
        // Wraps the values with the format marker that importJson checks, version 1 and the local
        // export time with its offset.
        return json.encodeToString(JsonObject.serializer(), buildJsonObject {
            put("format", EXPORT_FORMAT)
            put("version", 1)
            put("exported_at", OffsetDateTime.now().toString())
            put("values", values)
        })
    }

    /**
     * Import JSON : remplace l'intégralité des réglages. Retourne le nombre de
     * clés importées. Synchrone (commit) : l'appelant doit filer sur un thread d'IO.
     */
    fun importJson(text: String): Int {
        // Unparsable text or a non-object root is reported as IllegalArgumentException before
        // anything is changed.
        val root = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: throw IllegalArgumentException("Fichier illisible (JSON attendu)")
        // Only the format marker is checked; the version field is not read.
        if (root["format"]?.jsonPrimitive?.contentOrNull != EXPORT_FORMAT) {
            throw IllegalArgumentException("Ce fichier n'est pas un export de réglages Exemplo Chat")
        }
        val values = root["values"]?.jsonObject
            ?: throw IllegalArgumentException("Export vide ou incomplet")
        // SharedPreferences applies clear() before the puts on commit, so every key absent from
        // the file, mail secrets included, is deleted.
        val editor = preferences.edit().clear()
        var count = 0
        for ((key, entry) in values) {
            // A non-object entry or a value of the wrong JSON shape throws here, before commit,
            // leaving stored settings untouched.
            val obj = entry.jsonObject
            // Entries without "v" are skipped and not counted.
            val v = obj["v"] ?: continue
            // Unknown tags and values that fail to parse, e.g. "b" with "yes" under strict boolean
            // parsing, are skipped without counting.
            when (obj["t"]?.jsonPrimitive?.contentOrNull) {
                "s" -> v.jsonPrimitive.contentOrNull?.let { editor.putString(key, it); count++ }
                "b" -> v.jsonPrimitive.contentOrNull?.toBooleanStrictOrNull()?.let { editor.putBoolean(key, it); count++ }
                "i" -> v.jsonPrimitive.contentOrNull?.toIntOrNull()?.let { editor.putInt(key, it); count++ }
                "l" -> v.jsonPrimitive.contentOrNull?.toLongOrNull()?.let { editor.putLong(key, it); count++ }
                "f" -> v.jsonPrimitive.contentOrNull?.toFloatOrNull()?.let { editor.putFloat(key, it); count++ }
                "set" -> {
                    // Sets are always counted, even when they end up empty.
                    editor.putStringSet(key, v.jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull }.toSet())
                    count++
                }
            }
        }
        // commit blocks until written and returns false on failure, which is turned into an
        // exception instead of reporting a partial count.
        if (!editor.commit()) {
            throw IllegalStateException("Enregistrement des réglages impossible")
        }
        // The count may be lower than the number of entries in "values" because skipped entries
        // are not counted.
        return count
    }

    /**
     * Produces "project_", 24 hex chars of the id's SHA-256 digest and "_", e.g. "project_<24
     * hex>_model", so raw project ids never appear as key names.
     */
    private fun projectPrefix(projectId: String): String =
        "project_" + MessageDigest.getInstance("SHA-256")
            .digest(projectId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(24) + "_"

    /**
     * KEY_BASE_URL, KEY_MODEL and KEY_API_KEY double as suffixes under provider and project
     * prefixes, so renaming them orphans existing entries.
     */
    private companion object {
        const val FILE_NAME = "dortanex_llm_settings"
        const val KEY_TYPE = "type"
        const val KEY_BASE_URL = "base_url"
        const val KEY_MODEL = "model"
        const val KEY_TEMPERATURE = "temperature"
        const val KEY_API_KEY = "api_key"
        const val KEY_SEARCH_ENDPOINT = "search_endpoint"
        const val KEY_SEARCH_LOGIN = "search_login"
        const val KEY_SEARCH_PASSWORD = "search_password"
        const val KEY_PERSONALITY = "personality_id"
        const val KEY_REMOTE_DIAGNOSTIC = "remote_diagnostic"
        const val KEY_NEWS_SOURCES = "news_sources"
        const val KEY_MUSIC_GENRES = "music_genres"
        const val KEY_CLOUD_APP = "cloud_app"
        const val KEY_CLOUD_DATA_CONTEXT = "cloud_data_context"
        const val KEY_CLOUD_TOKEN = "cloud_token"
        const val KEY_CLOUD_TOKEN_LOGIN = "cloud_token_login"
        const val KEY_DELIVERY_POSTAL_CODE = "delivery_postal_code"
        const val KEY_WEATHER_CITY = "weather_city"
        const val KEY_LANGUAGE = "ui_language"
        /**
         * Must equal the marker written by exportJson or importJson rejects the file.
         */
        const val EXPORT_FORMAT = "proappli-talk-settings"
    }
}
