package com.dortanex.core

/**
 * Secret d'authentification pour se connecter au serveur mail : mot de passe ou jeton
 * d'accès. [toString] masque le secret.
 */
data class MailCredential(
    val password: String = "",
    val accessToken: String = "",
) {
    val isBlank: Boolean get() = password.isEmpty() && accessToken.isEmpty()

    /**
     * Overrides the generated data-class toString, which would include both secret values.
     */
    override fun toString(): String = "MailCredential(secret=***)"
}
