package com.dortanex.core

/**
 * Assemblage d'une page web de projet : le HTML reçoit les styles et les
 * scripts directement dans le document.
 */
object ProjectWebDocument {

    /**
     * [html] complété de [css] dans `</head>` (ou tête du document en
     * l'absence de balise) et de [js] dans `</body>` (ou fin du document).
     * CSS et JS vides = document inchangé.
     */
    fun render(html: String, css: String, js: String): String {
        var document = html
        if (css.isNotBlank()) {
            val block = "<style>\n${css}\n</style>"
            // The check ignores case, so "</HEAD>" also counts, and only the first match gets the
            // styles.
            document = if (document.contains("</head>", ignoreCase = true)) {
                // escapeReplacement makes "$" or "\" in the CSS go in literally instead of being
                // read as group references.
                document.replaceFirst(
                    Regex("</head>", RegexOption.IGNORE_CASE),
                    Regex.escapeReplacement("${block}\n</head>"),
                )
            } else {
                "$block\n$document"
            }
        }
        if (js.isNotBlank()) {
            val block = "<script>\n${js}\n</script>"
            // Only the first "</body>" receives the script; with no such tag, the script is
            // appended after the whole document.
            document = if (document.contains("</body>", ignoreCase = true)) {
                document.replaceFirst(
                    Regex("</body>", RegexOption.IGNORE_CASE),
                    Regex.escapeReplacement("${block}\n</body>"),
                )
            } else {
                "$document\n$block"
            }
        }
        return document
    }
}
