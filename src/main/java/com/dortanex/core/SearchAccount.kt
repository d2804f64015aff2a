package com.dortanex.core

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Contrôle d'un compte de recherche : interroge la passerelle avec `mode:"verifier"`.
 * Réponse attendue : `{"expire": "…", "compte": "…"}` — `expire` vide si l'abonnement est actif
 * sans date limite, le compte identifié est redonné pour l'affichage — ou `{"error": "…"}`.
 */
object SearchAccount {

    /** Message lisible décrivant le résultat du contrôle (succès ou rejet). */
    suspend fun verify(client: HttpClient, settings: SearchSettings): String {
        // Blank or whitespace-only credentials return before any request is sent.
        if (settings.login.isBlank() || settings.password.isBlank()) {
            return "Renseignez le login et le mot de passe du compte Voxamo."
        }
        // Exceptions from the request or from reading the body come back as a message, so the
        // caller gets text instead of an exception.
        return try {
            val response = client.post(settings.endpoint) {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("app", "Voxamo Voix")
                    put("login", settings.login)
                    put("passe", settings.password)
                    put("mode", "verifier")
                    put("format", "json")
                }.toString())
            }

            // Corps illisible ou non JSON : on garde seulement le code HTTP.
            val root = runCatching {
                LlmJson.instance.parseToJsonElement(response.bodyAsText()).jsonObject
            }.getOrNull()
            when {
                // On a 2xx status, a body holding only "error" has no "expire" and yields the
                // unreadable-response message.
                !response.status.isSuccess() ->
                    root?.get("error")?.jsonPrimitive?.contentOrNull
                        ?: "Contrôle impossible (HTTP ${response.status.value})"
                else -> {
                    val expire = root?.get("expire")?.jsonPrimitive?.contentOrNull
                    // If "compte" is absent, the entered login is shown instead.
                    val compte = root?.get("compte")?.jsonPrimitive?.contentOrNull ?: settings.login
                    when {
                        // A JSON null or missing "expire" lands here; an object or array there
                        // throws and is reported by the catch.
                        expire == null -> "Réponse du serveur illisible."
                        expire.isBlank() -> "Compte « $compte » valide, abonnement actif sans date limite."
                        else -> "Compte « $compte » valide, payant jusqu'au $expire."
                    }
                }
            }
        } catch (e: Exception) {
            "Contrôle impossible : ${e.message ?: "erreur réseau"}"
        }
    }
}
