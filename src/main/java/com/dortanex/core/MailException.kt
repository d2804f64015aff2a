package com.dortanex.core

/**
 * Erreur remontée par une opération mail (test de connexion, récupération, envoi).
 * [kind] permet de distinguer la cause sans avoir à parser [message].
 */
class MailException(message: String, val kind: Kind = Kind.OTHER) : Exception(message) {
    /**
     * Callers branch on kind; an exception built without one reports OTHER.
     */
    enum class Kind { AUTH, NETWORK, CONFIG, OTHER }
}
