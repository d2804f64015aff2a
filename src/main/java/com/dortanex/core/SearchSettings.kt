package com.dortanex.core

/**
 * Accès à la passerelle de recherche : `endpoint` est l'URL complète du script PHP, les
 * identifiants sont ceux du compte.
 */
data class SearchSettings(
    val endpoint: String = DEFAULT_ENDPOINT,
    val login: String = "",
    val password: String = "",
) {
    /** La recherche ne peut servir que si les trois champs sont renseignés. */
    val isEnabled: Boolean
        get() = endpoint.isNotBlank() && login.isNotBlank() && password.isNotBlank()

    /** Valeurs défensives : URL nettoyée et identifiants sans espaces parasites de saisie. */
    fun normalized(): SearchSettings = copy(
        // Remplace le nom de script dortanex_search.php par web_search.php.
        endpoint = endpoint.trim().replace("dortanex_search.php", "web_search.php"),
        login = login.trim(),
        password = password.trim(),
    )

    /**
     * The default URL already names web_search.php, so normalized() leaves it unchanged apart from
     * trimming.
     */
    companion object {
        /** URL par défaut de la passerelle. */
        const val DEFAULT_ENDPOINT = "https://voxamo.example/web_search.php"
    }
}
