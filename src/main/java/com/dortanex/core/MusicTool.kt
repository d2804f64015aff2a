package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Outil « jouer de la musique » : le modèle appelle `musique` avec un genre demandé
 * par l'utilisateur, et l'application joue une webradio correspondante via RadioBrowser.
 *
 * Nécessite qu'au moins un genre soit coché dans la rubrique « Musiques » des
 * Réglages ([checkedGenres]). S'il laisse le choix ouvert (pas de genre dans l'appel) plusieurs
 * genres étant cochés, l'outil renvoie la liste pour que le modèle demande lequel jouer.
 *
 * @param client client HTTP partagé.
 * @param checkedGenres callback → genres actuellement cochés.
 * @param onPlay lance la lecture : reçoit le genre joué + la liste des stations candidates.
 * @param onStop arrête la musique en cours.
 */
internal class MusicTool(
    private val client: HttpClient,
    private val checkedGenres: () -> List<String>,
    private val onPlay: (genre: String, stations: List<MusicStation>) -> Unit,
    private val onStop: () -> Unit,
) : LlmTool {

    override val spec = LlmToolSpec(
        name = TOOL_NAME,
        description =
            "Joue de la musique : une webradio du genre demandé, choisie parmi les genres " +
                "préférés de l'utilisateur (Réglages → Musiques). Si l'utilisateur ne précise pas " +
                "de genre et que plusieurs sont configurés, demande-lui d'abord lequel il veut écouter.",
        parameters = buildJsonObject {
            // JSON schema for the tool arguments. No property is required, so an empty object is a
            // valid call.
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("genre") {
                    put("type", "string")
                    put("description", "Genre musical à jouer, en minuscules (ex. pop, rock, jazz, 80s)")
                }
                putJsonObject("action") {
                    put("type", "string")
                    put("enum", buildJsonArray {
                        add("jouer")
                        add("arreter")
                    })
                    put("description", "jouer (défaut) ou arreter la musique")
                }
            }
        },
    )

    override suspend fun execute(argumentsJson: String): String {
        // The action is checked before the genre settings, so stopping works even when no genre is
        // checked. Any action other than "arreter", or unreadable arguments, means play.
        if (extractAction(argumentsJson) == "arreter") {
            onStop()
            return "La musique est arrêtée. Confirme-le brièvement à l'utilisateur."
        }

        val checked = checkedGenres()
        if (checked.isEmpty()) {
            return "Aucun genre musical n'est coché dans les Réglages (rubrique Musiques). " +
                "Dis-le à l'utilisateur : il peut y cocher ses genres préférés (pop, rock, jazz, 80s, etc.)."
        }

        val requested = extractGenre(argumentsJson)
        // A dictated genre is played even if it is not among the checked ones. The checked list
        // only has to be non-empty.
        if (!requested.isNullOrBlank()) {
            // L'utilisateur a dicté un genre : on le joue tel quel, normalisé en minuscules.
            val genre = requested.lowercase().trim()
            return play(genre)
        }

        // Pas de genre précisé : soit un seul coché (on l'utilise), soit plusieurs (on demande).
        if (checked.size == 1) return play(checked.first())

        return "L'utilisateur a plusieurs genres musicaux configurés : ${checked.joinToString(", ")}. " +
            "Demande-lui lequel il veut écouter avant de lancer la musique."
    }

    /** Cherche une webradio pour [genre], puis lance la lecture. */
    private suspend fun play(genre: String): String {
        val stations = try {
            search(genre)
        } catch (e: CancellationException) {
            // Cancellation is rethrown first so the catch-all below never turns a cancelled
            // coroutine into an ordinary failure message.
            throw e
        } catch (e: Exception) {
            // Every other failure (network, the non-2xx error() in search, a body that is not a
            // JSON array) comes back as text for the model, never as an exception.
            return "La recherche de webradios a échoué : ${e.message ?: "erreur réseau"}"
        }
        if (stations.isEmpty()) {
            return "Aucune webradio trouvée pour le genre « $genre »."
        }
        // onPlay receives every candidate, while the reply names only the first one, the most
        // voted.
        onPlay(genre, stations)
        return "Webradio lancée : « ${stations.first().name} » (genre $genre). " +
            "Annonce brièvement le nom de la station et le genre à l'utilisateur."
    }

    /** GET RadioBrowser `tagList=<genre>`, stations votées en tête, flux HTTPS uniquement. */
    private suspend fun search(genre: String): List<MusicStation> = withContext(Dispatchers.IO) {
        // The request and the parsing of the body run on the IO dispatcher.
        val response = client.get("https://$RADIO_BROWSER_HOST/json/stations/search") {
            // Asking for 12 leaves spare entries for those dropped by the name/HTTPS filter before
            // the list is capped at MAX_STATIONS (8).
            parameter("limit", "12")
            parameter("tagList", genre)
            parameter("hidebroken", "true")
            // With reverse=true, stations with the most votes come first.
            parameter("order", "votes")
            parameter("reverse", "true")
            header(HttpHeaders.UserAgent, "SampleApp/1.0 (Android)")
        }
        if (!response.status.isSuccess()) {
            error("HTTP ${response.status.value}")
        }
        // jsonArray throws if the body is not an array. play() reports that as a failed search.
        val root = LlmJson.instance.parseToJsonElement(response.bodyAsText()).jsonArray
        root
            .mapNotNull { element ->
                val obj = element.jsonObject
                // url_resolved = flux réellement joué (après redirections).
                val streamUrl = obj["url_resolved"]?.jsonPrimitive?.contentOrNull.orEmpty()
                val name = obj["name"]?.jsonPrimitive?.contentOrNull.orEmpty()
                obj["votes"]?.jsonPrimitive?.intOrNull
                if (name.isBlank() || !streamUrl.startsWith("https://")) {
                    null
                } else {
                    MusicStation(name = name.trim(), streamUrl = streamUrl, genre = genre)
                }
            }
            // stations nommées en premier, l'ordre par votes de RadioBrowser étant conservé sinon
            .sortedByDescending { it.name.isNotEmpty() }
            .take(MAX_STATIONS)
    }

    /** Extrait le paramètre `genre` (string, optionnel) de l'argument JSON, ou null. */
    private fun extractGenre(argumentsJson: String): String? {
        // Arguments that are not a JSON object give null here, which execute treats as "no genre
        // given".
        val obj = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull() ?: return null
        return obj["genre"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.trim()
    }

    /** Extrait l'`action` (`jouer`/`arreter`), défaut `jouer`. */
    private fun extractAction(argumentsJson: String): String {
        val obj = runCatching {
            LlmJson.instance.parseToJsonElement(argumentsJson).jsonObject
        }.getOrNull() ?: return "jouer"
        return obj["action"]?.jsonPrimitive?.contentOrNull ?: "jouer"
    }

    companion object {
        const val TOOL_NAME = "musique"

        private const val RADIO_BROWSER_HOST = "de1.api.radio-browser.info"
        private const val MAX_STATIONS = 8

        /** Genres proposés dans la rubrique « Musiques » des Réglages. */
        val GENRES: List<String> = listOf(
            "pop", "rock", "jazz", "80s", "dance", "classical", "electronic",
            "hiphop", "news", "oldies", "90s", "country", "metal", "reggae",
            "70s", "house", "latin", "chillout", "ambient", "blues",
        )
    }
}
