/*
 * Wraps two Open-Meteo HTTP calls as an LLM tool and turns the model's JSON arguments into a
 * French forecast summary. execute reads the city and day count, resolves the city to coordinates
 * through geocode, then passes those coordinates to hourlyForecast. hourlyForecast groups the
 * hourly series into named periods of the day and reduces each period to one Hour. execute turns
 * each Hour into a line of text and then appends writing instructions for the model. Any error is
 * returned as a French message in place of the forecast, except coroutine cancellation, which is
 * rethrown.
 */
package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Outil « météo » branché sur Open-Meteo.
 *
 * La méthode exécute exactement un geocoding + une prévision, puis renvoie au modèle LLM
 * les prévisions regroupées par période de la journée, suivies de consignes de rédaction.
 */
class MeteoTool(
    private val client: HttpClient,
    private val defaultCity: () -> String,
) : LlmTool {

    /**
     * Neither property is listed as required, so the model may send an empty object and the tool
     * falls back on the default city and one day.
     */
    override val spec: LlmToolSpec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Météo réelle et prévisions pour une ville. À utiliser dès que la question " +
            "porte sur la météo, le temps qu'il fait ou qu'il fera, les températures, la pluie " +
            "ou le vent.",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("ville") {
                    put("type", "string")
                    put(
                        "description",
                        "Nom de la ville (facultatif si l'utilisateur a une ville par défaut)",
                    )
                }
                putJsonObject("jours") {
                    put("type", "integer")
                    put("description", "Nombre de jours de prévision, de 1 à 7 (défaut 1)")
                }
            }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // An explicit argument takes priority; a blank default city becomes null, so the user gets
        // the configuration message and no request is made.
        val ville = extractVille(argumentsJson) ?: defaultCity().ifBlank { null }
            ?: return "Aucune ville précisée et aucune ville par défaut configurée dans les Réglages."
        // A missing or non-integer "jours" gives 1, and out-of-range values are clamped, so 0
        // becomes 1 and 10 becomes 7.
        val nbJours = extractJours(argumentsJson).coerceIn(1, 7)

        val point = try {
            geocode(ville)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Exception) {
            return "La recherche de la ville a échoué : " + (t.message ?: "erreur réseau")
        }
        // Null means the search returned no results at all, which is distinct from a network
        // failure.
        if (point == null) return "Ville introuvable : $ville."
        val prevision = try {
            hourlyForecast(point.latitude, point.longitude, nbJours)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Exception) {
            return "La récupération de la météo a échoué : " + (t.message ?: "erreur réseau")
        }
        // This happens when every period has already passed or no hourly timestamp fell inside any
        // period.
        if (prevision.isEmpty()) return "Aucune prévision disponible pour $ville."

        val sb = StringBuilder()
        sb.append("Prévisions météo pour ").append(point.displayName)
            .append(" (l'heure locale actuelle y figure) :\n")
        prevision.forEachIndexed { i, h ->
            sb.append(h.label).append(" (").append(h.horodatage).append(") : ")
                .append(h.temperature).append("°C, ").append(h.temps)
            // Rain is shown only when the period total is positive, and wind only above 30 km/h,
            // to keep the lines short.
            if (h.pluie > 0.0) sb.append(", pluie ").append(h.pluie).append(" mm")
            if (h.vent > 30) sb.append(", vent ").append(h.vent).append(" km/h")
            sb.append('.')
            // The newline goes only between entries, so the instructions follow the last entry on
            // the same line after a space.
            if (i < prevision.lastIndex) sb.append('\n')
        }
        // Consignes de rédaction pour le modèle.
        sb.append(
            " N'utilise QUE ces périodes à venir : ne parle JAMAIS de la météo du matin si nous sommes déjà l'après-midi ou le soir. Réponds en français, naturellement, avec des conseils utiles (vêtements, parapluie) si pertinents.",
        )
        return sb.toString()
    }

    // --- Geocoding ---

    private suspend fun geocode(ville: String): GeoPoint? = withContext(Dispatchers.IO) {
        val response = client.get("https://geocoding-api.open-meteo.com/v1/search") {
            url {
                parameters.append("name", ville)
                // Up to eight candidates are requested so that a French homonym can be chosen even
                // if it is not ranked first.
                parameters.append("count", "8")
                parameters.append("language", "fr")
                parameters.append("format", "json")
            }
        }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("HTTP ${response.status.value}")
        }
        val root = LlmJson.instance.parseToJsonElement(response.bodyAsText()).jsonObject
        // An absent "results" key is treated like an empty list, meaning the city is unknown.
        val results = root["results"]?.jsonArray ?: return@withContext null
        if (results.isEmpty()) return@withContext null
        // Préférence aux résultats français quand plusieurs villes homonymes.
        val chosen = results.map { it.jsonObject }
            .let { list ->
                list.firstOrNull { it["country"]?.jsonPrimitive?.contentOrNull == "France" }
                    ?: list.first()
            }

        val name = chosen["name"]?.jsonPrimitive?.contentOrNull ?: ville
        val admin1 = chosen["admin1"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val country = chosen["country"]?.jsonPrimitive?.contentOrNull.orEmpty()
        // Missing coordinates default to 0.0, so such a result is still forecast rather than
        // rejected.
        val lat = chosen["latitude"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        val lon = chosen["longitude"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        // For a name "X", a region "Y" and a country "France", this gives "X, Y (France)"; the
        // region is omitted when it repeats the name.
        val display = buildString {
            append(name)
            if (admin1.isNotBlank() && admin1 != name) append(", ").append(admin1)
            if (country.isNotBlank()) append(" (").append(country).append(')')
        }
        GeoPoint(lat, lon, display)
    }

    private suspend fun hourlyForecast(latitude: Double, longitude: Double, nbJours: Int): List<Hour> =
        withContext(Dispatchers.IO) {
            val response = client.get("https://api.open-meteo.com/v1/forecast") {
                url {
                    parameters.append("latitude", latitude.toString())
                    parameters.append("longitude", longitude.toString())
                    parameters.append(
                        "hourly",
                        "temperature_2m,weather_code,precipitation,wind_speed_10m",
                    )
                    // With timezone=auto the "time" values are naive local times of the city, and
                    // "utc_offset_seconds" gives the offset used by the comparisons below.
                    parameters.append("timezone", "auto")
                    // At least two days: 48 hourly entries, today and tomorrow from local midnight,
                    // cover the fixed buckets below; each further day asked for adds 24.
                    parameters.append("forecast_days", nbJours.coerceAtLeast(2).toString())
                }
            }
            if (!response.status.isSuccess()) {
                throw IllegalStateException("HTTP ${response.status.value}")
            }
            val root = LlmJson.instance
                .parseToJsonElement(response.bodyAsText()).jsonObject
            val hourly = root["hourly"]?.jsonObject
                ?: throw IllegalStateException("prévisions absentes")
            val time = hourly["time"]?.jsonArray
                ?: throw IllegalStateException("heures absentes")
            val temp = hourly["temperature_2m"]?.jsonArray
                ?: throw IllegalStateException("températures absentes")
            val wcode = hourly["weather_code"]?.jsonArray
                ?: throw IllegalStateException("codes absents")
            // Precipitation and wind are optional and only add detail, while time, temperature and
            // weather code are required and throw when absent.
            val rain = hourly["precipitation"]?.jsonArray
            val wind = hourly["wind_speed_10m"]?.jsonArray
            val utcOffsetSeconds = root["utc_offset_seconds"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            // Adding the offset puts "now" on the same scale as iso8601LocalEpochSeconds, local
            // wall-clock time counted as if it were UTC.
            val nowEpochSeconds = System.currentTimeMillis() / 1000 + utcOffsetSeconds.toLong()

            data class Bucket(val name: String, val start: Int, val endExclusive: Int)
            // On arrondit au début de l'heure courante pour inclure l'heure en cours.
            val baseHour = nowEpochSeconds - (nowEpochSeconds % 3600)
            // Bucket hours count from local midnight today; hours already past are left out.
            val baseDay = nowEpochSeconds - (nowEpochSeconds % 86_400)
            // The end is exclusive, so "ce matin" covers the 06:00 to 10:00 entries, and the hours
            // 11 and 23 fall into no bucket.
            val buckets = listOf(
                Bucket("ce matin", 6, 11),
                Bucket("cet après-midi", 12, 14),
                Bucket("cet après-midi", 15, 18),
                Bucket("ce soir", 19, 23),
                Bucket("demain matin", 30, 35),
                Bucket("demain après-midi", 36, 38),
                Bucket("demain après-midi", 39, 42),
                Bucket("demain soir", 43, 47),
            ) + (2 until nbJours).flatMap { d ->
                // Days after tomorrow, counted as in "dans 3 jours".
                listOf(Bucket("dans $d jours, matin", d * 24 + 6, d * 24 + 11), Bucket("dans $d jours, après-midi", d * 24 + 12, d * 24 + 18), Bucket("dans $d jours, soir", d * 24 + 19, d * 24 + 23))
            }
            // At local 14:20 baseHour is 14:00, so the bucket 12–14 gets the empty range 14:00
            // until 14:00 and is dropped, while 15–18 keeps 15:00, 16:00 and 17:00.
            buckets.mapNotNull { bucket ->
                val bucketStart = maxOf(baseHour, baseDay + bucket.start * 3600L)
                val bucketEnd = baseDay + bucket.endExclusive * 3600L
                val indices = time.indices.filter { i ->
                    val raw = time[i].jsonPrimitive.contentOrNull ?: return@filter false
                    // An unreadable timestamp gives -1, which lies below every bucket range, so
                    // that hour is skipped.
                    val ts = iso8601LocalEpochSeconds(raw)
                    ts in bucketStart until bucketEnd
                }
                // A bucket with no matching hour is dropped, so the output may have fewer lines
                // than buckets.
                if (indices.isEmpty()) return@mapNotNull null
                val firstRaw = time[indices.first()].jsonPrimitive.contentOrNull.orEmpty()
                // The time of the first kept hour, for example "15:00", shows the model where the
                // trimmed period actually starts.
                val label = firstRaw.substringAfter('T')
                // If no temperature in the period is numeric, average() returns NaN and roundToInt
                // throws, which execute reports as a failed retrieval.
                val tempAvg = indices.mapNotNull { i ->
                    temp[i].jsonPrimitive.doubleOrNull
                }.average()
                // The largest WMO code in the period is kept, and 0 (clear sky) is used when none
                // is readable.
                val code = indices.mapNotNull { i ->
                    wcode[i].jsonPrimitive.intOrNull
                }.maxOrNull() ?: 0
                // Rain is summed over the period's hours, while wind keeps only the peak hourly
                // speed.
                val pluie = rain?.let {
                    indices.mapNotNull { i -> it[i].jsonPrimitive.doubleOrNull }.sum()
                } ?: 0.0
                val vent = wind?.let {
                    indices.mapNotNull { i -> it[i].jsonPrimitive.doubleOrNull }.maxOrNull()
                }?.roundToInt() ?: 0
                Hour(
                    label = bucket.name,
                    horodatage = label,
                    temperature = tempAvg.roundToInt(),
                    temps = weatherText(code),
                    pluie = pluie,
                    vent = vent,
                )
            }.filter { it.label.isNotBlank() }
        }

    /**
     * Convertit un horodatage Open-Meteo (ISO 8601 naive, heure locale de la ville car `timezone=auto`)
     * en epoch-secondes, comparable à `System.currentTimeMillis() / 1000 + utc_offset_seconds`.
     * Renvoie -1 si l'horodatage est illisible.
     */
    private fun iso8601LocalEpochSeconds(raw: String): Long {
        // raw ex. "2026-07-16T14:00".
        return try {
            // Without a 'T', substringAfter returns the default "00:00", so a bare date maps to
            // midnight.
            val datePart = raw.substringBefore('T')
            val timePart = raw.substringAfter('T', "00:00")
            // The non-local return inside map exits the whole function with -1 as soon as a token
            // is not a number.
            val dateTokens = datePart.split("-").map { it.toLongOrNull() ?: return -1L }
            val timeTokens = timePart.split(":").map { it.toLongOrNull() ?: return -1L }
            val epochDay = LocalDate
                .of(dateTokens[0].toInt(), dateTokens[1].toInt(), dateTokens[2].toInt())
                .toEpochDay()
            // The time part "14:00" adds 14 × 3600 = 50400 seconds to epochDay × 86400; seconds,
            // if present, are ignored.
            epochDay * 86_400L + timeTokens[0] * 3_600L + timeTokens[1] * 60L
        } catch (t: Throwable) {
            -1L
        }
    }

    // --- Récupération d'argument ---

    private fun extractVille(argumentsJson: String): String? {
        // Malformed or non-object JSON yields null, so execute falls back on the default city.
        val obj = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }
            .getOrNull() ?: return null
        val ville = obj["ville"]?.jsonPrimitive?.contentOrNull ?: return null
        // A blank value counts as absent, and surrounding spaces are removed before geocoding.
        return ville.takeIf { it.isNotBlank() }?.trim()
    }

    private fun extractJours(argumentsJson: String): Int {
        val obj = runCatching { LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject }
            .getOrNull() ?: return 1
        // Any missing, null or non-integer value gives 1 day; the range is enforced later in
        // execute.
        return obj["jours"]?.jsonPrimitive?.intOrNull ?: 1
    }

    // --- Modèle interne ---

    private data class GeoPoint(
        val latitude: Double,
        val longitude: Double,
        val displayName: String,
    )

    /**
     * label is the period name, horodatage is the local time of its first kept hour, temperature
     * is the rounded average and vent is the rounded peak.
     */
    private data class Hour(
        val label: String,
        val horodatage: String,
        val temperature: Int,
        val temps: String,
        val pluie: Double,
        val vent: Int,
    )

    companion object {
        /**
         * execute's first message refers to Réglages, so the tool is meant to be configured with a
         * default city there.
         */
        const val TOOL_NAME: String = "meteo"

        /** Traduit un code WMO en français conversationnel. */
        fun weatherText(code: Int): String = when (code) {
            0 -> "ciel dégagé"
            1, 2 -> "peu nuageux"
            3 -> "couvert"
            45, 48 -> "brouillard"
            51, 53, 55 -> "bruine"
            61, 63, 65 -> "pluie"
            66, 67 -> "pluie verglaçante"
            71, 73, 75, 77 -> "neige"
            80, 81, 82 -> "averses"
            85, 86 -> "averses de neige"
            95, 96, 99 -> "orage"
            else -> "temps variable"
        }
    }
}
