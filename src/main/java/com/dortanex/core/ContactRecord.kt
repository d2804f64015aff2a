/*
 * Holds one address-book contact with every field blank by default, and derives a display label by
 * falling back through name, company, e-mail, phones and uid.
 */
package com.dortanex.core

/**
 * Contact du carnet d'adresses.
 */
data class ContactRecord(
    val id: Long? = null,
    val uid: String = "",
    val civilite: String = "",
    val nom: String = "",
    val prenom: String = "",
    val entreprise: String = "",
    val type: String = "",
    val rue: String = "",
    val codepostal: String = "",
    val ville: String = "",
    val code_pays: String = "",
    val complement_adresse: String = "",
    val email: String = "",
    val notes: String = "",
    val tel_mobile: String = "",
    val tel_fixe: String = "",
    val tags: List<String> = emptyList(),
) {
    /** Nom d'affichage : "Prénom Nom", sinon entreprise, sinon e-mail, sinon téléphone, sinon uid. */
    val displayName: String
        get() {
            // Blank parts are filtered out before joining, so a contact with only nom "Durand"
            // gives "Durand" with no leading space.
            val person = listOf(prenom, nom).filter { it.isNotBlank() }.joinToString(" ")
            if (person.isNotBlank()) return person
            if (entreprise.isNotBlank()) return entreprise
            if (email.isNotBlank()) return email
            if (tel_mobile.isNotBlank()) return tel_mobile
            if (tel_fixe.isNotBlank()) return tel_fixe
            // Reached only when every other field is blank, so a blank uid yields a blank label.
            return uid
        }
}
