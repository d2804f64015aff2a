package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Outil de position et de proximité [LlmTool] :
 *  - sans paramètre : « où suis-je ? » (reverse-géocodage Nominatim,
 *    une seule requête, seulement quand on appelle l'outil) ;
 *  - avec `quoi` (station service, borne de recharge, pharmacie,
 *    restaurant…) : les 4 lieux les plus proches dans un rayon de 15
 *    km, classés du plus proche au plus loin, avec leur distance et un
 *    lien de navigation geo: qui s'ouvre dans l'appli de navigation du
 *    téléphone (Google Maps, Waze…). Les lieux trouvés sont aussi
 *    transmis à [onResults].
 *
 * Si la localisation est coupée ou non autorisée : message clair
 * pour le LLM.
 *
 * Sources : Photon (Komoot) pour la recherche de lieux — OSM, sans
 * clé — et Nominatim pour le reverse-géocodage. Erreur réseau → message
 * clair au LLM.
 */
class NearbyTool(
    private val client: HttpClient,
    /** Localisation `(latitude, longitude)`, null si indisponible ou
     *  non autorisée. */
    private val position: () -> Pair<Double, Double>?,
    /** Appelé à chaque recherche de proximité non vide (`quoi`, lieux
     *  triés par distance). Le reverse-géocodage (« où suis-je »), lui,
     *  n'émet rien. */
    private val onResults: ((quoi: String, lieux: List<NearbyPlace>) -> Unit)? = null,
) : LlmTool {

    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description = "Position de l'utilisateur et recherche autour de lui. " +
            "Sans paramètre : répond à « où suis-je ? ». Avec le paramètre " +
            "quoi : les 4 lieux les plus proches correspondant (ex. station " +
            "service, borne de recharge, pharmacie, restaurant, parking, " +
            "supermarché) avec leur distance et un lien de navigation geo: " +
            "qui s'ouvre dans Google Maps, Waze ou toute autre application " +
            "de navigation.",
        parameters = buildJsonObject {
            put("type", "object")
            // "quoi" is not listed as required, so the LLM may call the tool with no arguments.
            putJsonObject("properties") {
                putJsonObject("quoi") {
                    put("type", "string")
                    put(
                        "description",
                        "Type de lieu à chercher autour de l'utilisateur (facultatif)",
                    )
                }
            }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // Without a position, no network request is made at all.
        val pos = position()
            ?: return "Position indisponible : la localisation n'est pas " +
                "autorisée. L'utilisateur vient de recevoir la demande " +
                "d'autorisation ; explique-lui d'accepter la localisation, " +
                "ou dis que la localisation doit être activée dans les " +
                "réglages Android."

        val (lat, lon) = pos
        val quoi = extractQuoi(argumentsJson)

        // Sans lieu cherché : « où suis-je » (reverse-géocodage).
        if (quoi.isBlank()) {
            val adresse = try {
                reverseGeocode(lat, lon)
            } catch (e: CancellationException) {
                // Cancellation must be rethrown before the generic catch below, or cancelling the
                // coroutine would be swallowed and turned into a coordinates-only answer.
                throw e
            } catch (e: Exception) {
                // Any reverse-geocoding failure falls back to null, so the user still gets raw
                // coordinates instead of an error.
                null
            }
            return buildString {
                append("L'utilisateur se trouve aux coordonnées ")
                append("%.4f".format(lat)).append(", ").append("%.4f".format(lon))
                if (adresse != null) append(", à ").append(adresse)
                append(". Annonce-lui où il est, en français.")
            }
        }

        // Avec lieu cherché : les 4 plus proches ≤ RAYON_KM.
        val lieux = try {
            searchNearby(quoi, lat, lon)
        } catch (e: CancellationException) {
            // Rethrown for the same reason as above; every other failure becomes a text message
            // for the LLM rather than an exception.
            throw e
        } catch (e: Exception) {
            return "La recherche autour de l'utilisateur a échoué : " +
                (e.message ?: "erreur réseau")
        }

        if (lieux.isEmpty()) {
            return "Aucun lieu « $quoi » trouvé autour de l'utilisateur " +
                "(rayon ${RAYON_KM} km)."
        }

        // Only reached with a non-empty list, so onResults never receives an empty search.
        onResults?.invoke(quoi, lieux)

        return buildString {
            append("Lieux « ").append(quoi)
            append(" » autour de l'utilisateur, du plus proche au plus lointain :\n")
            // Liste numérotée, avec un lien geo: par lieu.
            lieux.forEachIndexed { i, lieu ->
                append("${i + 1}. ").append(lieu.nom)
                append(" à ").append("%.1f".format(lieu.distanceKm)).append(" km")
                if (lieu.adresse.isNotBlank()) {
                    append(" (").append(lieu.adresse).append(')')
                }
                append("\nNavigation : ").append(lieu.getGeoUri())
                append('\n')
            }
            append(
                "Présente ces lieux brièvement. Les liens geo: s'ouvrent dans " +
                    "n'importe quelle application de navigation (Google Maps, " +
                    "Waze…) : propose à l'utilisateur de choisir où aller.",
            )
        }
    }

    /**
     * Recherche des lieux correspondant à [quoi] autour de [lat], [lon]
     * via Photon (`q` + biais de proximité `lat`/`lon`), filtre le rayon
     * [RAYON_KM], trie par distance croissante et tronque à 4.
     */
    private suspend fun searchNearby(
        quoi: String, lat: Double, lon: Double,
    ): List<NearbyPlace> = withContext(Dispatchers.IO) {
        val response = client.get("https://photon.komoot.io/api/") {
            url {
                parameters.append("q", quoi)
                parameters.append("lat", lat.toString())
                parameters.append("lon", lon.toString())
                // Twenty candidates are requested because lat/lon only bias Photon's ranking. The
                // radius filter, distance sort and cut to MAX_LIEUX happen here, after the
                // response.
                parameters.append("limit", "20")
                parameters.append("lang", "fr")
            }
            header(HttpHeaders.UserAgent, "DemoVoix/1.0 (Android)")
        }
        if (!response.status.isSuccess()) {
            // A non-success status throws here, so the caller reports e.g. "HTTP 503". Nominatim,
            // by contrast, returns null on the same case.
            error("HTTP ${response.status.value}")
        }
        val racine = LlmJson.instance
            .parseToJsonElement(response.bodyAsText()).jsonObject
        // A body without "features" counts as no match, not as an error.
        val features = racine["features"]?.jsonArray ?: return@withContext emptyList()

        features.mapNotNull { element ->
            val feature = element.jsonObject
            // Features without geometry or without two numeric coordinates are dropped silently
            // rather than failing the whole search.
            val geometry = feature["geometry"]?.jsonObject ?: return@mapNotNull null
            val coords = geometry["coordinates"]?.jsonArray ?: return@mapNotNull null
            // GeoJSON coordinates are ordered longitude first, then latitude, hence index 0 for
            // plon and index 1 for plat.
            val plon = coords.getOrNull(0)?.jsonPrimitive?.doubleOrNull
                ?: return@mapNotNull null
            val plat = coords.getOrNull(1)?.jsonPrimitive?.doubleOrNull
                ?: return@mapNotNull null
            val props = feature["properties"]?.jsonObject
            // A place without a name takes the capitalised search term, e.g. "pharmacie" becomes
            // "Pharmacie".
            val nom = props?.get("name")?.jsonPrimitive?.contentOrNull
                ?: quoi.replaceFirstChar { it.uppercase() }
            // « adresse » : rue et ville (ou département, ou région),
            // parties vides omises.
            val rue = props?.get("street")?.jsonPrimitive?.contentOrNull ?: ""
            val ville = props?.get("city")?.jsonPrimitive?.contentOrNull
                ?: props?.get("county")?.jsonPrimitive?.contentOrNull
                ?: props?.get("state")?.jsonPrimitive?.contentOrNull
                ?: ""
            // Blank parts are dropped, so street "" with city "Lyon" gives "Lyon". Both blank
            // gives "", and the parentheses are then omitted in the listing.
            val adresse = listOf(rue, ville).filter { it.isNotBlank() }.joinToString(", ")
            // Distance is measured from the user's position, not taken from Photon's order, so
            // sorting below is by real distance.
            NearbyPlace(nom, adresse, distanceKm(lat, lon, plat, plon), plat, plon)
        }
            .filter { it.distanceKm <= RAYON_KM }
            .sortedBy { it.distanceKm }
            .take(MAX_LIEUX)
    }

    /** Extrait `quoi` des arguments JSON (absent/blanc → vide). */
    private fun extractQuoi(argumentsJson: String): String {
        val args = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull() ?: return ""
        // Missing "quoi", invalid JSON or a null value all give "", which selects the
        // reverse-geocoding branch.
        return args["quoi"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
    }

    /** Reverse-géocodage Nominatim : « ville (code postal) » ou
     *  « commune » ; null si rien d'exploitable. */
    private suspend fun reverseGeocode(lat: Double, lon: Double): String? =
        withContext(Dispatchers.IO) {
            val response = client.get("https://nominatim.openstreetmap.org/reverse") {
                url {
                    parameters.append("format", "json")
                    parameters.append("lat", lat.toString())
                    parameters.append("lon", lon.toString())
                    parameters.append("zoom", "14")
                    parameters.append("accept-language", "fr")
                }
                header(HttpHeaders.UserAgent, "DemoVoix/1.0 (Android)")
            }
            // Null here keeps "where am I" working with coordinates alone.
            if (!response.status.isSuccess()) return@withContext null
            val racine = LlmJson.instance
                .parseToJsonElement(response.bodyAsText()).jsonObject
            val addr = racine["address"]?.jsonObject ?: return@withContext null
            val commune = addr["city"]?.jsonPrimitive?.contentOrNull
                ?: addr["town"]?.jsonPrimitive?.contentOrNull
                ?: addr["village"]?.jsonPrimitive?.contentOrNull
                ?: addr["suburb"]?.jsonPrimitive?.contentOrNull
            val cp = addr["postcode"]?.jsonPrimitive?.contentOrNull
            when {
                // E.g. "Lyon (69001)". A postcode without a commune yields null, not the postcode
                // alone.
                commune != null && cp != null -> "$commune ($cp)"
                commune != null -> commune
                else -> null
            }
        }

    companion object {
        const val TOOL_NAME = "autour_de_moi"
        /** Rayon de recherche autour de l'utilisateur, en kilomètres. */
        private const val RAYON_KM = 15.0
        /** Nombre maximal de lieux proposés (les plus proches). */
        private const val MAX_LIEUX = 4

        /** Distance orthodromique (haversine) en km entre deux
         *  coordonnées WGS84. */
        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Mean Earth radius. With it, one degree of latitude is about 6371 × π / 180 ≈ 111.2
            // km.
            val rayonTerreKm = 6371.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
            // atan2 form of haversine. Identical points give a = 0 and a distance of 0.
            return 2 * rayonTerreKm * atan2(sqrt(a), sqrt(1 - a))
        }
    }
}
