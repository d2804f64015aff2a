/*
 * Holds one web action as a name plus optional text, which is empty by default. The companion
 * constants supply the action names as plain strings.
 */
package com.dortanex.core

/** Action web, avec son texte éventuel. */
data class WebCommand(val action: String, val texte: String = "") {

    /**
     * These are ordinary String constants, so the constructor also accepts any other action value.
     */
    companion object {
        const val CHERCHER = "chercher"
        const val LIRE = "lire"
        const val DEFILER = "defiler"
        const val CLIC = "cliquer"
        const val TAPER = "taper"
        const val CAPTURER = "capturer"
        const val LIRE_PANIER = "lire_panier"
        const val EXTRAIRE = "extraire"
        const val EXAMINER = "examiner"
        const val FICHE = "fiche_produit"
        const val PANIER = "ajouter_panier"
        const val ATTENDRE = "attendre"
    }
}
